/*
 * Checks that Dispatcher delivers each event to subscribers in subscription order and stops
 * delivering to any whose Result was cancelled, even one that cancels itself mid-delivery.
 */
package su.j2e.af.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import su.j2e.af.func.Event;
import su.j2e.af.func.Result;

import static org.junit.Assert.assertEquals;

public class DispatcherTest {

    @Test
    public void cancelledListenersGetNoMoreEvents() {
        Dispatcher dispatcher = new Dispatcher(7);
        List<String> got = new ArrayList<>();
        // notifyChanged shows up as event 7, the constructor's value, with an empty payload.
        Result<Event> a = dispatcher.subscribe((event, payload) -> got.add("a" + event + Arrays.toString(payload)));
        List<Result<Event>> self = new ArrayList<>();
        // a listener that cancels itself while the event is being delivered
        self.add(dispatcher.subscribe((event, payload) -> {
            got.add("b" + event);
            // self holds b's Result because the lambda cannot refer to a variable still being
            // assigned; c still gets the event after b cancels.
            self.get(0).cancel();
        }));
        Result<Event> c = dispatcher.subscribe((event, payload) -> got.add("c" + event));

        dispatcher.notifyChanged();
        dispatcher.dispatch(1, "x", 2);
        a.cancel();
        // A second cancel neither throws nor affects c.
        a.cancel();
        dispatcher.dispatch(3);
        c.cancel();
        dispatcher.dispatch(4);
        assertEquals(Arrays.asList("a7[]", "b7", "c7", "a1[x, 2]", "c1", "c3"), got);
    }
}
