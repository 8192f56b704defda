/*
 * Checks that a ResultReceiver from this package still delivers to the original after a trip
 * through a Parcel, both when the copy calls the original's receiver directly and when it must go
 * through transact. Results are posted to a main-looper Handler, so nothing arrives until the
 * looper is idled, and each delivery is kept in the received list. remote wraps the copy's binder
 * in a proxy whose queryLocalInterface returns null, so IResultReceiver.Stub.asInterface builds a
 * transacting proxy and the Bundle is parcelled.
 */
package resultreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {
  /**
   * Each delivery in arrival order, as {resultCode, resultData}.
   */
  private final List<Object[]> received = new ArrayList<>();

  private ResultReceiver original() {
    // Posts results through the main looper, so onReceiveResult runs only when it is idled.
    return new ResultReceiver(new Handler(Looper.getMainLooper())) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        received.add(new Object[] {resultCode, resultData});
      }
    };
  }

  private static ResultReceiver parceled(ResultReceiver receiver) {
    Parcel parcel = Parcel.obtain();
    receiver.writeToParcel(parcel, 0);
    // Rewinds to the start before reading back what was just written.
    parcel.setDataPosition(0);
    return ResultReceiver.CREATOR.createFromParcel(parcel);
  }

  /** The copy as another process holds it: no local interface, calls go through transact. */
  private static ResultReceiver remote(ResultReceiver copy) {
    // The copy's binder is kept so all other binder calls, transact included, still reach it.
    IBinder binder = copy.receiver.asBinder();
    copy.receiver = IResultReceiver.Stub.asInterface((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
        (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args)));
    return copy;
  }

  @Test
  public void resultCrossesTheParcelToTheOriginal() {
    ResultReceiver original = original();
    ResultReceiver copy = parceled(original);
    // The parcel carries the original's binder, not a new one.
    assertSame(original.receiver.asBinder(), copy.receiver.asBinder());

    Bundle data = new Bundle();
    data.putString("k", "v");
    copy.send(3, data);
    remote(parceled(original)).send(4, data);
    // Both sends are queued on the handler; nothing runs before idle.
    assertTrue(received.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, received.size());
    assertEquals(3, received.get(0)[0]);
    // The direct path hands over the same Bundle instance; the transacted one arrives as an equal
    // copy.
    assertSame(data, received.get(0)[1]);
    assertEquals(4, received.get(1)[0]);
    assertEquals("v", ((Bundle) received.get(1)[1]).getString("k"));
  }

  @Test
  public void nullBundleCrossesAsNull() {
    // A null Bundle survives transact as null, and negative codes pass unchanged.
    remote(parceled(original())).send(-1, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(-1, received.get(0)[0]);
    assertNull(received.get(0)[1]);
  }
}
