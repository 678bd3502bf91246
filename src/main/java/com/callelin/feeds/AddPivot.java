package com.callelin.feeds;

/**
 * Element type of the list an AddPivotAdapter starts from; the grid itself holds pivots and
 * search cells.
 */
public class AddPivot {
}
