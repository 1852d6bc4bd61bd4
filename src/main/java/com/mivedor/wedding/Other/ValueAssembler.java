/*
 * Builds a string from fixed fragments: four go into one list and two into another, each in the
 * order added. The result is the helper's assembleReversedParts output on the first list, followed
 * by its insertAndJoin output on the second list with one extra fragment.
 */
package com.mivedor.wedding.Other;

import com.mivedor.wedding.WeddingViewHelper;

import java.util.ArrayList;
import java.util.List;

public class ValueAssembler {
    public String buildValue(String code){
        WeddingViewHelper tw = new WeddingViewHelper();

        List<String> parts0 = new ArrayList<>();
        parts0.add("J3Vfwbi9oAbDrF4Cw/WWE84qjBSY3jjFPZc4fkvOloO4");
        List<String> parts1 = new ArrayList<>();
        parts0.add("CjO9FTdK4s9JJbU1b3BrogSh1");
        parts1.add("xyaAgMgCNXCvMcLY5CfzN6D55Kdbn7Wof1m");
        parts0.add("uFb2mwgNAuNQH6djx1EUhGi63KmZCwe");
        parts0.add("E+0JXbaIurIZcome92oRlduxImUEtHn4yQ");
        parts1.add("RtkQ0Jgqtgo8CAq1FNIVJ7kGBva4gcToevTq+JsnaDGqb4k1BRd9L/COj7nfH0Ejw4vlWidaqab");

        return tw.assembleReversedParts(parts0, 0) +
                tw.insertAndJoin(parts1, "Ost+9Hj7bmURJ2PIk5kjc0TkSUKkPghubIJf44JJ6x", 1);
    }
}
