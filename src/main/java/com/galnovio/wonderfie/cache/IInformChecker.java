/*
 * Contract for classes that react to cache inform entries; runInform creates each class listed in
 * triggers by reflection and passes it every stored entry.
 */
package com.galnovio.wonderfie.cache;

import java.util.Map;

public interface IInformChecker {

    static final String[] triggers = new String[] {
        "com.galnovio.wonderfie.source.InformChecker",
            "com.galnovio.wonderfie.book.InformChecker" };

    public void inform(Map<String, Object> informs);
}
