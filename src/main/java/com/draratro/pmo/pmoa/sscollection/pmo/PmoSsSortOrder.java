/*
 * Holds no state and offers only a static lookup from integer sort codes to sort strings.
 */
package com.draratro.pmo.pmoa.sscollection.pmo;

public class PmoSsSortOrder {

	//	--------------------------------------------------------------------------
	//	public static: methods
	//	--------------------------------------------------------------------------

	//	converts a sort order code into its web request parameter value
	public static String toString( int ssSortOrder ) throws IllegalArgumentException {

		String		ssSortOrderAsWebParam;

		// Each odd code maps to a field ascending and the next even code to the same field
		// descending: 3 gives uploaded_date and 4 gives uploaded_date_desc. The exception is 11
		// and 12, and 0, negatives and 15 or above throw.
		switch ( ssSortOrder ) {

			case 1	:
				ssSortOrderAsWebParam	= "created_date";
				break;

			case 2:
				ssSortOrderAsWebParam	= "created_date_desc";
				break;

			case 3	:
				ssSortOrderAsWebParam	= "uploaded_date";
				break;

			case 4:
				ssSortOrderAsWebParam	= "uploaded_date_desc";
				break;

			case 5	:
				ssSortOrderAsWebParam	= "modified_date";
				break;

			case 6:
				ssSortOrderAsWebParam	= "modified_date_desc";
				break;

			case 7	:
				ssSortOrderAsWebParam	= "recorded_date";
				break;

			case 8	:
				ssSortOrderAsWebParam	= "recorded_date_desc";
				break;

			case 9	:
				ssSortOrderAsWebParam	= "added_date";
				break;

			case 10:
				ssSortOrderAsWebParam	= "added_date_desc";
				break;

			case 11:	//	both joined orders map to descending
			case 12	:
				ssSortOrderAsWebParam	= "joined_date_desc";
				break;

			case 13	:
				ssSortOrderAsWebParam	= "digest_score";
				break;

			case 14:
				ssSortOrderAsWebParam	= "digest_score_desc";
				break;

			default:
				throw new IllegalArgumentException( "unknown ssSortOrder: " + ssSortOrder );
		}

		return ssSortOrderAsWebParam;
	}

}
