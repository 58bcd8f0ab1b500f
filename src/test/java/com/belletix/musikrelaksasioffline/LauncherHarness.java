/*
 * Finds the launcher activities by reading the manifest XML directly, then builds each one through
 * Robolectric's lifecycle with a fresh AppHost and lets that host settle pending work. For each
 * activity it prints the text of the recycler rows, renders the decor view into a bitmap, and
 * pauses, stops and destroys the activity before the next one starts. Native graphics mode makes
 * drawing produce real pixels, so the PNG shows the rendered screen.
 */
package com.belletix.musikrelaksasioffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The start: does the launcher's part under Robolectric. Starts each MAIN/LAUNCHER activity of the manifest
 * (or the one named by -Dactivity=NAME), lets it settle, prints its title and list rows and saves a PNG of
 * its window as target/NAME.png. Run: mvn -B test -Dtest=LauncherHarness [-Dactivity=Audio533293]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherHarness {

    @Test
    public void start() throws Exception {
        String only = System.getProperty("activity", "");
        for (String name : launcherActivities()) {
            // An empty property matches every activity; otherwise the full name must end with "."
            // plus the value, so "Foo" matches "a.b.Foo" but not "a.b.MyFoo".
            if (!only.isEmpty() && !name.endsWith("." + only))
                continue;
            AppHost host = new AppHost();
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
            host.settle();
            Activity activity = controller.get();
            System.out.println("== " + name + ": " + activity.getTitle());
            // The row loop also stops when the layout has no view with R.id.recycler and list is
            // null; only children currently attached to the RecyclerView are printed.
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; list != null && i < list.getChildCount(); i++)
                System.out.println("   " + texts(list.getChildAt(i)));
            // The PNG is named after the simple class name, the text after the last dot.
            screenshot(activity, new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png"));
            controller.pause().stop().destroy();
        }
    }

    /**
     * The default DocumentBuilderFactory is not namespace-aware, so "android:name" is matched as a
     * literal attribute name. Only the first category element of each activity is compared, and
     * the name attribute is appended to the package prefix exactly as written.
     */
    private static List<String> launcherActivities() throws Exception {
        List<String> names = new ArrayList<>();
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            String xml = activity.getElementsByTagName("category").getLength() > 0
                    ? ((Element) activity.getElementsByTagName("category").item(0)).getAttribute("android:name") : "";
            if (xml.equals("android.intent.category.LAUNCHER"))
                names.add("com.belletix.musikrelaksasioffline" + activity.getAttribute("android:name"));
        }
        return names;
    }

    private static String texts(View view) {
        // Recurses down the tree: a TextView gives its text, and a group joins its children's
        // texts with " | ", so children "A" and "B" give "A | B". Any other view gives "". The
        // separator is added only once the buffer is non-empty.
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            sb.append(sb.length() > 0 ? " | " : "").append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measure and layout use an exact 480x800 size whatever the configured screen, so every
        // PNG is 480x800; PNG is lossless, so the quality 100 has no effect.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }
}
