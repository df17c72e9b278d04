/*
 * Keeps a chain of node names joined by "->": addNode appends a node to the end, starting a new
 * chain when the chain is empty, and delNode takes one node back out.
 */
package kd.tdc.caqm.bussiness.actv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ActvUtils {

    private static final String SEPARATOR = "->";

    public static String addNode(String chain, String node) {
        return StringUtils.isEmpty(chain) ? node : chain + SEPARATOR + node;
    }

    public static String delNode(String chain, String node) {
        List<String> nodes = new ArrayList<>(Arrays.asList(chain.split(SEPARATOR)));
        // Only the latest occurrence is removed, so taking "a" from "a->b->a" gives "a->b".
        int last = nodes.lastIndexOf(node);
        if (last >= 0) {
            nodes.remove(last);
        }
        return String.join(SEPARATOR, nodes);
    }
}
