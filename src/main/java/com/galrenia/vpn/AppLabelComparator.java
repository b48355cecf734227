/*
 * Orders kotlin.Pair objects by their second string, lowercased with Locale.ROOT so the order
 * does not depend on the device locale; VpnPlugin.apps sorts with it.
 */
package com.galrenia.vpn;

import java.util.Comparator;
import java.util.Locale;

import kotlin.Pair;

// Сравнение приложений по подписи без учёта регистра.
public final class AppLabelComparator implements Comparator {

    @Override
    public final int compare(Object a, Object b) {
        String labelA = ((String)((Pair)a).getSecond()).toLowerCase(Locale.ROOT);
        String labelB = ((String)((Pair)b).getSecond()).toLowerCase(Locale.ROOT);
        return labelA == labelB ? 0 : labelA.compareTo(labelB);
    }

}
