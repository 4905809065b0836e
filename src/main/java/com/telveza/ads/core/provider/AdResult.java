/*
 * Carries a load's result type and a map of values keyed by AdsProvider.EXTRA_* names; getParams
 * returns that map itself.
 */
package com.telveza.ads.core.provider;

import java.util.Map;

public final class AdResult
{

    private final AdResultType type;
    private final Map<String, Object> params;
    private final boolean loaded;

    public AdResult(AdResultType adresulttype, Map<String, Object> map, boolean flag)
    {
        type = adresulttype;
        params = map;
        loaded = true;
    }

    public final Map<String, Object> getParams()
    {
        return params;
    }
}
