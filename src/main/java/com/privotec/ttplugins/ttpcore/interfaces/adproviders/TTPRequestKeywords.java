package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import java.util.List;

/**
 * Keywords added to ad requests.
 */
public interface TTPRequestKeywords {
    /**
     * Code reading the keywords back must handle a null list, not only an empty one.
     */
    void setKeywordForRequest(String keyword, String value);

    /** Null when keywords are not supported. */
    List<String> getKeywordsKeyValueList();
}
