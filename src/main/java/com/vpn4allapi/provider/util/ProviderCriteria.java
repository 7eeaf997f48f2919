/*
 * Collects ORDER BY terms in call order, to be passed as the sortOrder of a provider query; e.g.
 * COUNTRY ascending then DEFAULT descending gives "country ASC, is_default DESC". Terms are never
 * cleared, so each new ordering needs a new instance.
 */
package com.vpn4allapi.provider.util;

import com.vpn4allapi.provider.PoCContent.ColumnMetadata;

/**
 * Builds the sort order of a provider query.
 */
public class ProviderCriteria {

	private final StringBuilder mOrderClause = new StringBuilder();

	public void addSortOrder(ColumnMetadata column, boolean ascending) {
		if (mOrderClause.length() > 0) {
			mOrderClause.append(", ");
		}
		mOrderClause.append(column.getName()).append(ascending ? " ASC" : " DESC");
	}

	/**
	 * @return the ORDER BY clause without the words ORDER BY, or null when no order was added
	 */
	public String getOrderClause() {
		return mOrderClause.length() > 0 ? mOrderClause.toString() : null;
	}
}
