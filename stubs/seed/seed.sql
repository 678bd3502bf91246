-- Seed data of the local server in stubs/ (stand-in for the app's backend and the outside
-- services). {base} is replaced with the server's own address.

-- The catalogue: celebs, sites (sources) and the feeds (feedsources) the stories come from.
-- weight and follow (default follows) stay on the server; the app gets them from pivot_weight.php.
CREATE TABLE celeb(name TEXT NOT NULL, FB_pic_url TEXT, description TEXT, alias TEXT, language TEXT,
    weight REAL, follow INTEGER DEFAULT 0, followers INTEGER DEFAULT 0);
CREATE TABLE sources(name TEXT NOT NULL, icon_url TEXT, logo_url TEXT, description TEXT, language TEXT,
    weight REAL, follow INTEGER DEFAULT 0, followers INTEGER DEFAULT 0);
CREATE TABLE feedsource(name TEXT NOT NULL, icon_url TEXT, language TEXT, source_id INTEGER);
-- The backend's stories; age is minutes before the server started.
CREATE TABLE story(feedsource_id INTEGER, disptype INTEGER DEFAULT 11, age INTEGER, celeb_ids TEXT DEFAULT '',
    title TEXT, text TEXT, html TEXT, image TEXT);

INSERT INTO celeb(rowid, name, FB_pic_url, description, alias, language, weight, follow) VALUES
 (101, 'Ada Lovelace', '{base}img/ada.png', 'Mathematician who wrote the first program for the Analytical Engine', 'Lovelace', 'en', 0.95, 1),
 (102, 'Alan Turing', '{base}img/turing.png', 'Mathematician and pioneer of computer science', 'Turing', 'en', 0.9, 1),
 (103, 'Grace Hopper', '{base}img/hopper.png', 'Computer scientist who built the first compiler', 'Hopper', 'en', 0.7, 0),
 (104, 'Marie Curie', '{base}img/curie.png', 'Physicist and chemist, twice a Nobel laureate', 'Curie', 'fr', 0.8, 0),
 (105, 'Katherine Johnson', '{base}img/johnson.png', 'Mathematician who computed orbital flights', 'Johnson', 'en', 0.6, 0);

INSERT INTO sources(rowid, name, icon_url, logo_url, description, language, weight, follow) VALUES
 (10, 'Daily Planet', '{base}img/planet-icon.png', '{base}img/planet-logo.png', 'News from Metropolis', 'en', 0.9, 1),
 (11, 'Tech Weekly', '{base}img/tech-icon.png', '{base}img/tech-logo.png', 'Gadgets and software', 'en', 0.8, 1),
 (12, 'Science Today', '{base}img/science-icon.png', '{base}img/science-logo.png', 'Space, physics and biology', 'en', 0.6, 1),
 (13, 'Le Monde Fictif', '{base}img/monde-icon.png', '{base}img/monde-logo.png', 'Nouvelles de Paris', 'fr', 0.4, 0),
 (14, 'Harbor Gazette', '{base}img/harbor-icon.png', '{base}img/harbor-logo.png', 'Coastal town news', 'en', 0.3, 0),
 (15, 'Broken Wire', NULL, NULL, 'A wire service whose rows arrive damaged', 'en', 0.1, 0);

INSERT INTO feedsource(rowid, name, icon_url, language, source_id) VALUES
 (1, 'Twitter', '{base}img/twitter-icon.png', NULL, NULL),
 (2, 'Facebook', '{base}img/facebook-icon.png', NULL, NULL),
 (3, 'Daily Planet Front Page', '{base}img/planet-icon.png', 'en', 10),
 (4, 'Tech Weekly Gadgets', '{base}img/tech-icon.png', 'en', 11),
 (5, 'Science Today Space', '{base}img/science-icon.png', 'en', 12),
 (6, 'Le Monde Fictif Une', '{base}img/monde-icon.png', 'fr', 13),
 (7, 'Harbor Gazette Local', '{base}img/harbor-icon.png', 'en', 14),
 (8, 'Broken Wire Reports', NULL, 'en', 15);

INSERT INTO story(rowid, feedsource_id, age, celeb_ids, title, text, image) VALUES
 (5001, 3, 30, '', 'City council approves new bridge', 'The council voted to build a second bridge over the river, easing traffic between the old town and the harbor district.', 'bridge'),
 (5002, 3, 90, '101', 'Analytical Engine rebuilt at the museum', 'Engineers finished a working model of the Analytical Engine, running the program that Ada Lovelace published in her notes.', 'engine'),
 (5003, 4, 45, '103', 'Compiler pioneer honored with a new lab', 'A new laboratory named after Grace Hopper opens to students who want to learn how compilers turn code into machine instructions.', 'compiler'),
 (5004, 4, 120, '102', 'Turing test contest draws record entries', 'This year''s contest in honor of Alan Turing drew more chat programs than ever, and the judges needed two extra days.', NULL),
 (5005, 5, 60, '105', 'Orbital math that took astronauts home', 'Historians retraced the calculations of Katherine Johnson that brought the early capsules safely back from orbit.', 'orbit'),
 (5006, 5, 200, '104', 'Radium notebooks go on display', 'The notebooks of Marie Curie, still faintly radioactive, are shown behind lead glass in a new exhibition.', 'radium'),
 (5007, 6, 75, '104', 'Les carnets de Marie Curie exposés', 'Les carnets de laboratoire de Marie Curie sont présentés au public pour la première fois, derrière une vitre au plomb.', 'carnets'),
 (5008, 7, 50, '', 'Lighthouse keeper retires after forty years', 'The keeper of the old lighthouse at the harbor mouth hands over the lamp to an automatic beacon after forty winters.', 'lighthouse');

-- A damaged row, as a backend may send: its display type is missing.
INSERT INTO story(rowid, feedsource_id, disptype, age, title, text) VALUES
 (5009, 8, NULL, 10, 'Garbled wire report', 'The wire report arrived without its type.');

-- More front-page stories, enough to page a row.
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 24)
INSERT INTO story(rowid, feedsource_id, age, title, text, image)
SELECT 5100 + i, 3, 200 + 30 * i, 'Metropolis briefing ' || i,
    'Briefing number ' || i || ' from the Daily Planet newsroom: traffic, weather and the city''s agenda for the day.', 'briefing' || i
FROM n;

-- Twitter: the app's client credentials, the users (account = 1 is the one that signs in) and
-- their tweets; age is minutes before the server started.
CREATE TABLE tw_app(key TEXT, secret TEXT);
CREATE TABLE tw_user(id INTEGER PRIMARY KEY, name TEXT, screen_name TEXT, description TEXT, profile_image_url TEXT, account INTEGER DEFAULT 0);
CREATE TABLE tweet(id INTEGER PRIMARY KEY, user_id INTEGER, text TEXT, age INTEGER, in_reply_to INTEGER, retweet_of INTEGER);

INSERT INTO tw_app VALUES ('feeds-key', 'feeds-secret');
INSERT INTO tw_user(id, name, screen_name, description, profile_image_url, account) VALUES
 (1200000001, 'Orbit Watch', 'orbitwatch', 'Launches, orbits and the people who plan them', '{base}img/orbitwatch.png', 0),
 (1200000002, 'Harbor Ferries', 'harborferries', 'Boats to the islands, all year', '{base}img/harborferries.png', 0),
 (1200000099, 'Feeds Reader', 'feedsreader', 'Reads the news', '{base}img/feedsreader.png', 1);
INSERT INTO tweet(id, user_id, text, age) VALUES
 (1300000001, 1200000001, 'Tonight the station passes overhead at 21:40, look west #skywatch', 15),
 (1300000002, 1200000001, 'Remembering the orbital math behind the first crewed flights @harborferries', 70),
 (1300000003, 1200000002, 'The winter timetable is out {feeds}article/ferry.html #ferry', 25),
 (1300000004, 1200000002, 'Rough sea this morning, the seven o''clock boat waits for the tide', 130);

-- Facebook: people and pages (a page has a category); account = 1 is the person who signs in.
-- age is minutes before the server started.
CREATE TABLE fb_user(id INTEGER PRIMARY KEY, name TEXT, username TEXT, category TEXT, picture TEXT, account INTEGER DEFAULT 0);
CREATE TABLE fb_friend(user_id INTEGER, friend_id INTEGER);
CREATE TABLE fb_post(id INTEGER PRIMARY KEY, from_id INTEGER, message TEXT, link TEXT, name TEXT, description TEXT, picture TEXT, age INTEGER);
CREATE TABLE fb_comment(id INTEGER PRIMARY KEY, post_id INTEGER, from_id INTEGER, message TEXT, age INTEGER);
CREATE TABLE fb_like(post_id INTEGER, user_id INTEGER);

INSERT INTO fb_user(id, name, username, category, picture, account) VALUES
 (1400000099, 'Robin Reader', 'robin.reader', NULL, '{base}img/robin.png', 1),
 (1400000001, 'Sam Harbor', 'sam.harbor', NULL, '{base}img/sam.png', 0),
 (1400000002, 'Lee Garden', 'lee.garden', NULL, '{base}img/lee.png', 0),
 (1400000010, 'Metropolis Museum', 'metromuseum', 'Museum', '{base}img/museum.png', 0),
 (1400000011, 'Island Ferry Club', 'ferryclub', 'Club', '{base}img/ferryclub.png', 0);
INSERT INTO fb_friend VALUES (1400000099, 1400000001), (1400000099, 1400000002);
INSERT INTO fb_post(id, from_id, message, link, name, description, picture, age) VALUES
 (1500000001, 1400000001, 'At last, a second bridge', '{base}site/5001.html', 'City council approves new bridge',
  'The council voted to build a second bridge over the river.', '{base}img/bridge.png?w=130&h=130', 35),
 (1500000002, 1400000002, 'Worth a visit', '{base}site/5002.html', 'Analytical Engine rebuilt at the museum',
  'Engineers finished a working model of the Analytical Engine.', '{base}img/engine.png?w=130&h=130', 95),
 (1500000010, 1400000010, 'The Analytical Engine gallery opens on Saturday at ten.', NULL, NULL, NULL, NULL, 60),
 (1500000011, 1400000010, 'Free entry for students every Tuesday this winter.', NULL, NULL, NULL, NULL, 300);
INSERT INTO fb_comment(id, post_id, from_id, message, age) VALUES
 (1600000001, 1500000001, 1400000002, 'Finally!', 30);
INSERT INTO fb_like VALUES (1500000001, 1400000002);
