/*
 * Checks that SharedStore instances built from different Sources still hold the very same non-null
 * commonStore object.
 */
package app.prefs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import yc.Source;

public class SharedStoreTest {

    @Test
    public void everyInstanceHoldsTheOneCommonStore() {
        SharedStore first = new SharedStore(new Source());
        SharedStore second = new SharedStore(new Source());
        assertNotNull(first.commonStore);
        assertSame(first.commonStore, second.commonStore);
    }
}
