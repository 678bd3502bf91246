/*
 * Builds a case-insensitive regex for each celebrity row from its name and comma-separated
 * aliases, then reports which celebrity ids match a story's title and description. The constructor
 * reads every row from CelebList by calling next() until it returns false, then calls close().
 * Match is synchronized and only reads the list built by the constructor.
 */
package com.callelin.getfeed;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CelebMatcher
{
	private ArrayList<Alias> aliasList;
	private static final int MIN_NAME_LEN = 3;

	public CelebMatcher(CelebList celebList)
	{

		aliasList = new ArrayList<Alias>();

		// Each row that next() advances to becomes one Alias, read through the getters while that
		// row is current.
		while (celebList.next())
		{
			aliasList.add(new Alias(celebList));
		}
		

		celebList.close();
		
	}

	synchronized public ArrayList<Integer> Match(String title, String desc)
	{

		ArrayList<Integer> matches = new ArrayList<Integer>();
		// The space keeps the last word of the title apart from the first word of the description;
		// an id is added once for each matching row, so two rows sharing an id add it twice.
		String fullText = title + " " + desc;

		for (Alias alias : aliasList)
		{
			// A row whose name and aliases are all shorter than MIN_NAME_LEN has no pattern and
			// never matches.
			if (alias.pattern != null)
			{

				if (alias.pattern.matcher(fullText).find())
				{
					matches.add(alias.idCeleb);
				}
			}
		}
		return matches;
	}

	public interface CelebList
	{
		public boolean next();
		public void close();
		
		public int getCelebId();
		public String getCelebName();
		public String getAlias();
	}
	
	private static final class Alias
	{
		private Pattern pattern;
		private int idCeleb;

		public Alias(CelebList celebList)
		{

			idCeleb = celebList.getCelebId();
			StringBuilder sb = new StringBuilder();
			// Terms under three characters are dropped, and \b makes each kept term match only as
			// a whole word, so "Ann" finds "Ann Lee" but not "Annual".
			if (celebList.getCelebName().length()>= MIN_NAME_LEN)
			{
				sb.append("\\b" + Utils.RegexEscape(celebList.getCelebName()) + "\\b");
			}

			if ((celebList.getAlias() != null) && (!celebList.getAlias().trim().equals("")))
			{
				Pattern commaPattern = Pattern.compile("\\s*,\\s*");
				// Aliases are split on commas, and the spaces around a comma are dropped.
				String[] celebAliases = commaPattern.split(celebList.getAlias());

				for (String alias : celebAliases)
				{
					if (alias.length() >= MIN_NAME_LEN)
					{
						if (sb.length() > 0)
						{
							// Terms are joined with |, so any one name or alias matching is
							// enough.
							sb.append("|");
						}
						sb.append("\\b" + Utils.RegexEscape(alias) + "\\b");
					}
				}

			}

			if (sb.length() > 0)
			{
				pattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
			}
		}
	}
}
