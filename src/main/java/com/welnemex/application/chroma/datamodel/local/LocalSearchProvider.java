/*
 * Serves product lookups and searches from the local DBFlow database. Without color info or a
 * device configuration, search pages the current filter's products directly in SQL. Otherwise it
 * first narrows BatchedLabColor rows to a ±20 window on L, a and b for each reference batch. It
 * then scores each owning product with CIE2000 ∆E against the matching reference Lab, loads those
 * products, sorts them by ∆E and applies skip and limit in memory. Filter criteria and
 * inspirations are not served by this provider.
 */
package com.welnemex.application.chroma.datamodel.local;

import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.SQLCondition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.DoubleProperty;
import com.welnemex.application.chroma.controllers.SearchProvider;
import com.welnemex.application.chroma.datamodel.events.FilterCriteriaEvent;
import com.welnemex.application.chroma.datamodel.events.ProductDetailCollection;
import com.welnemex.application.chroma.datamodel.web.Filterables;
import com.welnemex.application.chroma.datamodel.web.ProductSearchResultEvent;
import com.welnemex.application.chroma.datamodel.web.SearchBody;
import com.welnemex.color.comparison.CIE2000;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalSearchProvider implements SearchProvider {
	/**
	 * Always throws, so callers must cope with having no filter list from this provider.
	 */
	@Override
	public FilterCriteriaEvent fetchFilters(String header, Filterables filter) throws Exception {
		throw new Exception("Not Available Offline");
	}

	/**
	 * Looks up one product by uuid; a missing row raises an exception rather than returning null.
	 */
	@Override
	public LocalProductDetail fetchProduct(String header, String uuid) throws Exception {
		LocalProductDetail detail = new Select().from(LocalProductDetail.class).where(LocalProductDetail_Table.uuid.eq(uuid)).querySingle();
		if (detail == null) {
			throw new Exception("Product Not Found");
		}

		// The return value is discarded; the call only runs on the loaded detail before it is
		// returned.
		detail.getRawColors();
		return detail;
	}

	/**
	 * Returns null whatever the input.
	 */
	@Override
	public ProductDetailCollection searchInspirations(String header, int mediationRadius) {
		return null;
	}

	@Override
	public ProductSearchResultEvent search(String header, SearchBody searchCriteria) {
		List<LocalProductDetail> finalResults;
		// Plain path: products are tied to a filter through the filter's hashCode and sorted by
		// hex descending, with skip and limit done by the query's offset and limit.
		if (!searchCriteria.hasColorInfo() && !searchCriteria.hasDeviceSpecificConfiguration()) {
			finalResults = new Select()
					.from(LocalProductDetail.class)
					.where(LocalProductDetail_Table.owningFilterId.eq(searchCriteria.getFilter().hashCode()))
					.limit(searchCriteria.getLimit())
					.offset(searchCriteria.getSkip())
					.orderBy(LocalProductDetail_Table.hex, false).queryList();
		} else {
			//do filtering by colour then filter by UUIDs left from batchedLabColor
			Cursor c = new Select().from(BatchedLabColor.class)
					.where(BatchedLabColor_Table.owningSavedFilterUUID.eq(searchCriteria.getFilter().hashCode()))
					.and(ConditionGroup.clause().orAll(generateBatchingConditions(searchCriteria)))
					.orderBy(BatchedLabColor_Table.batch, false)
					.query();
			assert c != null;

			// Maps each owning product id to its ∆E, so one score is kept per product.
			final SparseArray<Double> results = new SparseArray<>();
			CIE2000 compare = new CIE2000();

			JsonArray unifiedColors = searchCriteria.getUnificationBatchLabJson();
			// Rows arrive in descending batch order; each row is read once, and its batch decides
			// which reference Lab it is compared with.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String batch = c.getString(c.getColumnIndex("batch"));
				int owningProductUUID = c.getInt(c.getColumnIndex("owningProductUUID"));

				// Rows in batch "-100" are compared on their adjusted adjd50 columns against the
				// search's own color info.
				if (batch.equals("-100")) {
					// A product that already has a score keeps it, so later rows for the same
					// product are skipped.
					if (results.indexOfKey(owningProductUUID) >= 0) {
						c.moveToNext();
						continue;
					}

					Double dE = compare.compare(
							c.getDouble(c.getColumnIndex("adjd50L")),
							c.getDouble(c.getColumnIndex("adjd50A")),
							c.getDouble(c.getColumnIndex("adjd50B")),
							searchCriteria.getColorInfo().get("d50L"),
							searchCriteria.getColorInfo().get("d50a"),
							searchCriteria.getColorInfo().get("d50b"));
					results.put(owningProductUUID, dE);
					Log.d("LocalSearchProvider", "adjusted ∆E: " + dE + " id: " + owningProductUUID);
				} else if (batch.equals(searchCriteria.getBatchDeviceClass())) {
					if (results.indexOfKey(owningProductUUID) >= 0) {
						c.moveToNext();
						continue;
					}

					Double dE = compare.compare(
							c.getDouble(c.getColumnIndex("d50L")),
							c.getDouble(c.getColumnIndex("d50A")),
							c.getDouble(c.getColumnIndex("d50B")),
							searchCriteria.getDeviceLab().get("d50L"),
							searchCriteria.getDeviceLab().get("d50a"),
							searchCriteria.getDeviceLab().get("d50b"));
					results.put(owningProductUUID, dE);
					Log.d("LocalSearchProvider", "unadjusted ∆E: " + dE + "batch: " + batch + " id: " + owningProductUUID);
				} else if (searchCriteria.hasUnificationLabColors()) {
					for (JsonElement element : unifiedColors) {
						JsonObject json = element.getAsJsonObject();
						if (json.get("device_batch").getAsString().equals(batch)) {
							Double dE = compare.compare(
									c.getDouble(c.getColumnIndex("d50L")),
									c.getDouble(c.getColumnIndex("d50A")),
									c.getDouble(c.getColumnIndex("d50B")),
									json.getAsJsonObject("device_lab").get("d50L").getAsDouble(),
									json.getAsJsonObject("device_lab").get("d50a").getAsDouble(),
									json.getAsJsonObject("device_lab").get("d50b").getAsDouble());
							results.put(owningProductUUID, dE);
							Log.d("LocalSearchProvider", "unified ∆E: " + dE + " id: " + owningProductUUID);
							break;
						}
					}
				}
				c.moveToNext();
			}

			c.close();
			// Collects the scored product ids for the IN query.
			final int[] ids = new int[results.size()];
			for (int i = 0; i < results.size(); i++) {
				ids[i] = results.keyAt(i);
			}
			// The leading -1 keeps the IN list non-empty when no row was scored.
			finalResults = new Select().from(LocalProductDetail.class).where(
					LocalProductDetail_Table.uniqueId.in(-1, ids)
			).queryList();
			// Every loaded product has a score, because only scored ids were queried.
			for (LocalProductDetail productDetail : finalResults) {
				productDetail.setColorDifference(results.get(productDetail.uniqueId));
			}
			// Ascending ∆E puts the closest colors first.
			Collections.sort(finalResults, new Comparator<LocalProductDetail>() {
				@Override
				public int compare(final LocalProductDetail object1, final LocalProductDetail object2) {
					return Double.compare(object1.getColorDifference(), object2.getColorDifference());
				}
			});

			// Distances are hidden only after sorting, so the order still follows ∆E.
			if (!searchCriteria.isIncludeDE()) {
				for (LocalProductDetail productDetail : finalResults) {
					productDetail.setColorDifference(-1.0);
				}
			}

			// Skip and limit run in memory because the ∆E order exists only here; a skip beyond
			// the list size empties the list.
			if (searchCriteria.getSkip() > finalResults.size()) {
				finalResults.clear();
			}

			// Removes the first skip items, going downward so the remaining indices stay valid;
			// with 10 results and skip 3 it removes indices 2, 1 and 0, leaving 7.
			for (int i = searchCriteria.getSkip() - 1; i >= 0 && i < finalResults.size(); i--) {
				finalResults.remove(i);
			}

			// Drops items from index limit onward; with 7 left and limit 5, index 5 is removed
			// twice.
			while (finalResults.size() > searchCriteria.getLimit()) {
				finalResults.remove(searchCriteria.getLimit());
			}
		}

		return new ProductSearchResultEvent<>(finalResults);
	}

	/**
	 * Builds one condition group per reference color, which search ORs together. There is one
	 * group per unification entry and one for the device batch, both only when a device
	 * configuration exists, plus the "-100" group built from the search's color info, which is
	 * always added.
	 */
	private List<SQLCondition> generateBatchingConditions(SearchBody searchCriteria) {
		List<SQLCondition> batchingFilterConditions = new ArrayList<>();
		if (searchCriteria.hasDeviceSpecificConfiguration()) {
			if (searchCriteria.hasUnificationLabColors()) {
				JsonArray json = searchCriteria.getUnificationBatchLabJson();
				for (int i = 0; i < json.size(); i++) {
					JsonObject j = json.get(i).getAsJsonObject();
					batchingFilterConditions.add(
							ConditionGroup
									.clause()
									.and(BatchedLabColor_Table.batch.eq(j.get("device_batch").getAsString()))
									.and(between(BatchedLabColor_Table.d50L, j.getAsJsonObject("device_lab").get("d50L").getAsDouble()))
									.and(between(BatchedLabColor_Table.d50A, j.getAsJsonObject("device_lab").get("d50a").getAsDouble()))
									.and(between(BatchedLabColor_Table.d50B, j.getAsJsonObject("device_lab").get("d50b").getAsDouble()))
					);
				}
			}

			batchingFilterConditions.add(
					ConditionGroup.clause()
							.and(BatchedLabColor_Table.batch.eq(searchCriteria.getBatchDeviceClass()))
							.and(between(BatchedLabColor_Table.d50L, searchCriteria.getDeviceLab().get("d50L")))
							.and(between(BatchedLabColor_Table.d50A, searchCriteria.getDeviceLab().get("d50a")))
							.and(between(BatchedLabColor_Table.d50B, searchCriteria.getDeviceLab().get("d50b")))
			);
		}
		batchingFilterConditions.add(
				ConditionGroup.clause()
						.and(BatchedLabColor_Table.batch.eq("-100"))
						.and(between(BatchedLabColor_Table.d50L, searchCriteria.getColorInfo().get("d50L")))
						.and(between(BatchedLabColor_Table.d50A, searchCriteria.getColorInfo().get("d50a")))
						.and(between(BatchedLabColor_Table.d50B, searchCriteria.getColorInfo().get("d50b")))

		);
		return batchingFilterConditions;
	}

	/**
	 * Gives an open range of ±20 around value; for L 50 this is 30 < L < 70, so a value exactly 20
	 * away is excluded.
	 */
	private SQLCondition between(DoubleProperty property, double value) {
		return ConditionGroup
				.clause()
				.and(property.greaterThan(value - 20d))
				.and(property.lessThan(value + 20d));
	}
}
