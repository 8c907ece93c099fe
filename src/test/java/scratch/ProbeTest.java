package scratch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import android.view.accessibility.AccessibilityNodeInfo;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    static void dump(AccessibilityNodeInfo n, String ind) {
        android.graphics.Rect r = new android.graphics.Rect(); n.getBoundsInScreen(r);
        System.out.println("PROBE " + ind + n.getClassName() + " " + r + " text=" + n.getText() + " vis=" + n.isVisibleToUser() + " foc=" + n.isFocused() + " hint=" + n.isShowingHintText() + " coll=" + n.getCollectionInfo() + " item=" + n.getCollectionItemInfo() + " win=" + n.getWindowId()+" pkg="+n.getPackageName());
        for (int i = 0; i < n.getChildCount(); i++) dump(n.getChild(i), ind + "  ");
    }
    @Test public void probe() throws Exception {
        com.bellatro.stub.StandInScreen.show();
        java.lang.reflect.Method m = com.bellatro.stub.StandInScreen.class.getDeclaredMethod("tree"); m.setAccessible(true);
        AccessibilityNodeInfo root = (AccessibilityNodeInfo) m.invoke(null);
        dump(root, "");
        java.lang.reflect.Field f = com.bellatro.stub.StandInScreen.class.getDeclaredField("root"); f.setAccessible(true);
        android.view.View v = (android.view.View) f.get(null);
        System.out.println("PROBE attached=" + v.isAttachedToWindow() + " w=" + v.getWidth() + " h=" + v.getHeight() + " shown=" + v.isShown());
        AccessibilityNodeInfo i2 = AccessibilityNodeInfo.obtain(); v.onInitializeAccessibilityNodeInfo(i2); System.out.println("PROBE direct cls=" + i2.getClassName() + " vis=" + i2.isVisibleToUser());
        System.out.println("PROBE focus=" + root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT));
    }
}
