package th.co.torvenor.thaiid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class LibraryPiecesTest {

    private static org.apache.commons.lang3.b.a_2<String, Integer> pair(String left, Integer right) {
        return new org.apache.commons.lang3.b.a_2<String, Integer>() {
            @Override
            public String a() {
                return left;
            }

            @Override
            public Integer b() {
                return right;
            }

            @Override
            public Integer setValue(Integer value) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Test
    public void pairsOrderByLeftThenRightAndEqualAnyEntryWithEqualKeyAndValue() {
        assertTrue(pair("a", 9).compareTo(pair("b", 1)) < 0);
        assertTrue(pair("a", 2).compareTo(pair("a", 1)) > 0);
        assertEquals(0, pair("a", 1).compareTo(pair("a", 1)));

        AbstractMap.SimpleEntry<String, Integer> entry = new AbstractMap.SimpleEntry<>("a", 1);
        assertEquals(pair("a", 1), entry);
        assertEquals(entry.hashCode(), pair("a", 1).hashCode());
        assertNotEquals(pair("a", 2), entry);
        assertEquals(pair(null, null), new AbstractMap.SimpleEntry<>(null, null));
    }

    @Test
    public void theListenerListAddsCountsAndIterates() {
        org.apache.commons.net.a.a_2 listeners = new org.apache.commons.net.a.a_2();
        EventListener first = new EventListener() { };
        EventListener second = new EventListener() { };
        listeners.a(first);
        listeners.a(second);

        List<EventListener> seen = new ArrayList<>();
        for (EventListener listener : listeners) {
            seen.add(listener);
            listeners.a(listener); // adding while iterating works on a snapshot
        }
        assertEquals(List.of(first, second), seen);
        assertEquals(4, listeners.a());
    }
}
