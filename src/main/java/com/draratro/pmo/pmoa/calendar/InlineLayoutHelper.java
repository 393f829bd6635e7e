/*
 * Packs calendar content thumbnails into justified rows of fixed width. Items join a row at a
 * shared ideal height until their adapted widths reach line_width. The row height is then scaled
 * down so the items and their gaps fit, and the leftover width becomes the gap between items.
 * createDayDigestInlineTable keeps at most two full rows per day. createDayAllInlineTable lays out
 * all of a day's items plus a trailing collapse entry, grouping rows two per page.
 */
package com.draratro.pmo.pmoa.calendar;

import com.draratro.pmo.pmoa.calendar.dto.CalendarDayDto;
import com.draratro.pmo.pmoa.content.ContentDto;
import com.draratro.pmo.pmoa.util.PmoLog;

import java.util.ArrayList;

public class InlineLayoutHelper {

	private static final String TAG = "InlineLayoutHelper";

	/**
	 * Calls updateIdealHeight on each item with the new height, then returns line_width minus the
	 * sum of their mAdaptedWidth values; this is the total gap space to share between the items.
	 */
	public static int getInlineIntervalTotal(ArrayList<InlineItem> inline_contents, int new_ideal_height, int line_width) {

		int width_sum = 0;

		for (int i = 0, count =  inline_contents.size(); i < count; i++) {
			InlineItem item = inline_contents.get(i);
			item.updateIdealHeight(new_ideal_height);
			width_sum += item.mAdaptedWidth;
		}

		return line_width - width_sum;
	}

	/**
	 * Gives the items of an unfinished row the height of the last completed row, so the final row
	 * uses that height rather than the ideal height.
	 */
	public static void updateInlineHeight(ArrayList<InlineItem> inline_contents, int last_line_height) {

		for (int i = 0, count =  inline_contents.size(); i < count; i++) {
			InlineItem item = inline_contents.get(i);
			item.updateIdealHeight(last_line_height);
		}
	}

	/**
	 * Returns one view line per day, built with line type 5, holding up to two full rows plus any
	 * partial last row of that day's digest items. Returns null as soon as a day or its digest
	 * list is null, dropping lines already built.
	 */
	public static ArrayList<CalendarDayViewLine> createDayDigestInlineTable(int month_index, ArrayList<CalendarDayDto> day_list, CalendarSize size_cal) {

		ArrayList<CalendarDayViewLine> day_view_info_list = new ArrayList<CalendarDayViewLine>();

		int line_width = size_cal.getInlineTableBaseSize(131078);
		int inline_interval = size_cal.getInlineTableBaseSize(131073);
		int ideal_height = size_cal.getInlineTableBaseSize(131079);
		int broken_height = size_cal.getInlineTableBaseSize(131083);
		int broken_width = size_cal.getInlineTableBaseSize(131082);

		// These carry the height and gap of the most recent full row across items and across days,
		// and are used for a trailing partial row. Until a row fills, they hold the ideal height
		// and the base interval.
		int last_line_height = ideal_height;
		int last_inline_interval = inline_interval;

		ArrayList<InlineItemList> dest_inline = null;
		ArrayList<InlineItem> inline_contents = null;
		int inline_item_count = 0;

		int day_index = 0;
		int day_total = day_list.size();

		CalendarDayViewLine day_digest_view_info = null;
		CalendarDayDto day = null;
		ArrayList<ContentDto> day_digest_items = null;

		for (day_index = 0; day_index < day_total; day_index++) {

			if (inline_item_count == 0) {
				dest_inline = new ArrayList<InlineItemList>(2);
			}

			day = day_list.get(day_index);

			if (day == null || day.mDayDigestItems == null) {
				day_view_info_list = null;
				break;
			}

			day_digest_items = day.mDayDigestItems;

			int day_digest_item_size = day_digest_items.size();
			int width_sum = 0;
			ContentDto content = null;
			int current_line_height = ideal_height;
			int total_line_number = 0;
			// Starts from the day's total count and drops by one for each placed item, so it ends
			// as the number of items the digest does not show. Null items are skipped before this
			// decrement.
			int day_digest_remain_item_count = day.mTotalCountInDay;

			for (int i = 0; i < day_digest_item_size; i++) {

				if (inline_contents == null) {
					inline_contents = new ArrayList<InlineItem>();
				}

				int width = broken_width;
				int height = broken_height;

				content = day_digest_items.get(i);
				if (content == null) {
					PmoLog.e(TAG, "invalid content: " + i);
					continue;
				} else {
					if (content.mWidth != null && content.mWidth > 0 && content.mHeight != null && content.mHeight > 0) {
						width = content.mWidth.intValue();
						height = content.mHeight.intValue();
					} else {
						PmoLog.e(TAG, "invalid content: " + i);
					}
				}

				InlineItem inline_item = new InlineItem(ideal_height, width, height, content);

				width_sum += inline_item.mAdaptedWidth;

				inline_contents.add(inline_item);
				day_digest_remain_item_count--;

				// Keep adding items until the row reaches or passes line_width; only then is the
				// row closed and justified.
				if (width_sum < line_width) {
					continue;
				}

				// Example: line_width 100, inline_interval 4, ideal_height 50 and three items
				// whose adapted widths sum to 110 give changed_total_width 100 - 3 * 4 = 88 and a
				// row height of 50 * 88 / 110 = 40.
				int changed_total_width = line_width - inline_contents.size() * inline_interval;

				// 行幅に収まる高さを計算する
				current_line_height = (ideal_height * changed_total_width) / width_sum;

				// The space left after rescaling is split over the gaps between items. A total of
				// 13 over 3 items gives each of the 2 gaps 6, and the remainder of 1 makes
				// last_inline_interval 7. Math.max keeps a single-item row from dividing by zero.
				int total_interval = InlineLayoutHelper.getInlineIntervalTotal(inline_contents, current_line_height, line_width);
				int count_in_inline = inline_contents.size();
				int interval_width = total_interval / Math.max(1, count_in_inline - 1);
				int interval_remain = total_interval % Math.max(1, count_in_inline - 1);

				last_line_height = current_line_height;
				last_inline_interval = interval_width + (interval_remain > 0 ? 1 : 0);

				InlineItemList inline_item_list = new InlineItemList(inline_contents, interval_width, current_line_height, (i == day_digest_item_size));
				dest_inline.add(inline_item_list);

				width_sum = 0;
				total_line_number++;
				inline_contents = null;

				// The digest keeps two full rows at most, and items after that are not placed.
				if (total_line_number >= 2) {
					break;
				}
			}

			// 最後の行
			if (inline_contents != null && ! inline_contents.isEmpty()) {

				InlineLayoutHelper.updateInlineHeight(inline_contents, last_line_height);

				InlineItemList inline_item_list = new InlineItemList(inline_contents, last_inline_interval, last_line_height, true);
				dest_inline.add(inline_item_list);
			}

			day_digest_view_info = new CalendarDayViewLine(5, month_index, day_index, day_total);

			day_view_info_list.add(day_digest_view_info);

			day_digest_view_info.setDayDigestItemList(dest_inline, day_digest_remain_item_count);

			// Row state is reset for the next day, while last_line_height and last_inline_interval
			// are kept.
			inline_item_count = 0;
			inline_contents = null;
			dest_inline = null;
		}

		return day_view_info_list;
	}

	/**
	 * Lays out every item of the day described by day_view_info, with a collapse entry appended,
	 * into pages of two rows. Any exception is logged, and the pages built up to that point are
	 * returned.
	 */
	public static ArrayList<CalendarDayViewLine> createDayAllInlineTable(ArrayList<ContentDto> day_all_items, CalendarDayViewLine day_view_info, CalendarSize size_cal) {

		ArrayList<CalendarDayViewLine> day_all_view_info_list = new ArrayList<CalendarDayViewLine>();

		try {

			int month_index = day_view_info.monthIndex;
			int day_index = day_view_info.dayIndex;
			int day_total = day_view_info.dayTotal;

			ArrayList<ContentDto> day_all_contents = null;

			// Synthetic entry placed after the real items; its status of 1 lets its sizes pass the
			// size check below.
			ContentDto collapse_item = new ContentDto();
			collapse_item.mWidth = size_cal.getInlineTableBaseSize(131080);
			collapse_item.mHeight = size_cal.getInlineTableBaseSize(131081);
			collapse_item.mThumbnailOrientation = 1;
			collapse_item.mType = 268435458;
			collapse_item.mStatus = 1;

			day_all_contents = new ArrayList<ContentDto>(day_all_items.size()+ 1);
			day_all_contents.addAll(day_all_items);
			day_all_contents.add(collapse_item);

			int line_width = size_cal.getInlineTableBaseSize(131078);
			int inline_interval = size_cal.getInlineTableBaseSize(131073);
			int ideal_height = size_cal.getInlineTableBaseSize(131079);
			int broken_height = size_cal.getInlineTableBaseSize(131083);
			int broken_width = size_cal.getInlineTableBaseSize(131082);

			ArrayList<InlineItemList> dest_inline = null;
			ArrayList<InlineItem> inline_contents = null;

			int width_sum = 0;
			int current_line_height = ideal_height;
			int total_line_number = 0;
			int last_line_height = ideal_height;
			int last_inline_interval = inline_interval;
			// Starts from the count of real items only, while the loop also decrements it for the
			// collapse entry.
			int day_all_remain_item_count = day_all_items.size();
			int day_all_item_size = day_all_contents.size();

			ContentDto content = null;

			for (int i = 0; i < day_all_item_size; i++) {

				if (dest_inline == null) {
					dest_inline = new ArrayList<InlineItemList>();
				}

				if (inline_contents == null) {
					inline_contents = new ArrayList<InlineItem>();
				}

				int width = broken_width;
				int height = broken_height;

				content = day_all_contents.get(i);

				if (content == null) {
					PmoLog.e(TAG, "invalid content: " + i);
					continue;
				} else {
					// Content sizes are used only when status is 1 or type is 2 and both sizes are
					// positive; any other content gets the broken size.
					if (content.mStatus == 1 && content.mWidth != null && content.mWidth > 0 && content.mHeight != null && content.mHeight > 0) {
						width = content.mWidth.intValue();
						height = content.mHeight.intValue();
					}
					else if (content.mType == 2
							&& content.mWidth != null && content.mWidth > 0
							&& content.mHeight != null && content.mHeight > 0) {
						width = content.mWidth.intValue();
						height = content.mHeight.intValue();
					} else {
						PmoLog.e(TAG, "invalid content: " + i);
					}
				}

				InlineItem inline_item = new InlineItem(ideal_height, width, height, content);

				width_sum += inline_item.mAdaptedWidth;
				inline_contents.add(inline_item);
				day_all_remain_item_count--;

				if (width_sum < line_width) {
					continue;
				}

				int changed_total_width = line_width - inline_contents.size() * inline_interval;

				// 行幅に収まる高さを計算する
				current_line_height = (ideal_height * changed_total_width) / width_sum;

				int total_interval = InlineLayoutHelper.getInlineIntervalTotal(inline_contents, current_line_height, line_width);
				int count_in_inline = inline_contents.size();
				int interval_width = total_interval / Math.max(1, count_in_inline - 1);
				int interval_remain = total_interval % Math.max(1, count_in_inline - 1);

				last_line_height = current_line_height;
				last_inline_interval = interval_width + (interval_remain > 0 ? 1 : 0);

				InlineItemList inline_item_list = new InlineItemList(inline_contents, interval_width, current_line_height, (i == day_all_item_size));
				dest_inline.add(inline_item_list);

				int current_line_type = 0;

				// 2行ごとに1ページ分の行を作成する
				if ((total_line_number % 2) == 1) {

					current_line_type = (total_line_number == 1 ? 1 : 2);

					if (i == (day_all_item_size - 1)) {
						current_line_type |= 4;
					}

					// 1ページ毎にページを作成する
					CalendarDayViewLine all_view_info = new CalendarDayViewLine(current_line_type, month_index, day_index, day_total);

					all_view_info.setDayAllItemList(dest_inline, day_all_remain_item_count);

					// Only the first page carries the day's digest rows and digest remaining
					// count.
					if (day_all_view_info_list.isEmpty()) {
						all_view_info.setDayDigestItemList(day_view_info.dayDigestItemList, day_view_info.dayDigestRemainItemCount);
					}

					day_all_view_info_list.add(all_view_info);

					dest_inline = null;
				}

				width_sum = 0;
				total_line_number++;
				inline_contents = null;
			}

			// 最後の行
			if (dest_inline != null) {

				if (inline_contents != null && ! inline_contents.isEmpty()) {

					InlineLayoutHelper.updateInlineHeight(inline_contents, last_line_height);

					InlineItemList inline_item_list = new InlineItemList(inline_contents, last_inline_interval, last_line_height, true);
					dest_inline.add(inline_item_list);
				}

				// The closing page gets type 1 when exactly one full row came before it and 2
				// otherwise, and it always carries flag 4.
				int current_line_type = (total_line_number == 1 ? 1 : 2) | 4;

				// 1ページ毎にページを作成する
				CalendarDayViewLine all_view_info = new CalendarDayViewLine(current_line_type, month_index, day_index, day_total);

				all_view_info.setDayAllItemList(dest_inline, day_all_remain_item_count);

				if (day_all_view_info_list.isEmpty()) {
					all_view_info.setDayDigestItemList(day_view_info.dayDigestItemList, day_view_info.dayDigestRemainItemCount);
				}

				day_all_view_info_list.add(all_view_info);
			}

		} catch (Exception e) {
			PmoLog.e(TAG, e);
		}

		return day_all_view_info_list;
	}
}
