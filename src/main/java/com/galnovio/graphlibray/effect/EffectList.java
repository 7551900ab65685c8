/*
 * Lists the filters offered for selection: ten FilterType constants with Original first, in a new
 * list on each call.
 */
package com.galnovio.graphlibray.effect;

import java.util.ArrayList;
import java.util.List;

public final class EffectList {
	
	public static List<FilterType> getAll() {
		List<FilterType> filtersList = new ArrayList<>();
		filtersList.add(FilterType.Original);
		filtersList.add(FilterType.Inkwell);
		filtersList.add(FilterType.F1977);
		filtersList.add(FilterType.Hudson);
		filtersList.add(FilterType.Walden);
		filtersList.add(FilterType.Earlybird);
		filtersList.add(FilterType.Amaro);
		filtersList.add(FilterType.LOMO);
		filtersList.add(FilterType.LordKelvin);
		filtersList.add(FilterType.Lightleaks);
		
		return filtersList;
	}
	public static List<FilterType> getFilters() { return getAll(); }
	
	/**
	 * Ordinals are sent to native code as filter ids by BeautyJni.applyFilter, so reordering
	 * constants changes which filter runs; for example, Inkwell is ordinal 18.
	 */
	public enum FilterType {
		Original, Skin, Whiten, Sepia, BlackWhite, Sofina, Natural, Vintage, Film, Sketch,
		Highlight, LOMO, GradientLomo, F1977, Hudson, Walden, Earlybird, Amaro, Inkwell,
		LordKelvin, Lightleaks
	}
}
