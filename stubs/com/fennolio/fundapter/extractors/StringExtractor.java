// Replacement for FunDapter's StringExtractor: gives the text shown for one item.
package com.fennolio.fundapter.extractors;

public interface StringExtractor<T> {
    String getStringValue(T item, int position);
}
