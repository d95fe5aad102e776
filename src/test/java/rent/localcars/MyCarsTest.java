/*
 * Tests the owner's car list and the add-car form through AppDriver. Setup comes either through
 * the app's own screens or by writing straight to the server with Flows. publishCar walks the
 * whole form and is also used by PremiumTest. rows counts the list adapter. reload switches tabs
 * in the bottom navigation so the lists are fetched again.
 */
package rent.localcars;

import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import rent.localcars.activities.AddCarActivity;
import rent.localcars.activities.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J10, J11: my cars (Published / On edit, paged), adding, editing and deleting a listing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCarsTest {

    /** A new person publishes a Toyota Camry in Batumi: filtered lookups, three prices, a map point, two photos. */
    static AppDriver publishCar() {
        AppDriver d = Flows.newCarForm();
        pick(d, "et_country", "geo");
        pick(d, "et_city", "bat");
        pick(d, "et_car_brand", "toy");
        pick(d, "et_car_model", "cam");
        // Prices 55-5i for i=1..3 give 50, 45 and 40, which is why the third price later reads 40.
        for (int i = 1; i <= 3; i++) d.step("text:et_price" + i + "=" + (55 - 5 * i));
        d.step("click:btn_maps_select");
        // Taps a point in the map container at x 400, y 300 to set the location; mi_done then
        // confirms it.
        d.step("tap:map_container=400;300");
        d.step("click:mi_done");
        d.step("click:fab_add_photo");
        // Two file paths joined by ";" stand for two photos handed back by the picker at once.
        d.step("pick:" + Flows.photo() + ";" + Flows.photo());
        d.step("check:sw_publish=true");
        d.step("click:btn_update_car");
        // button1 is the dialog's positive button, confirming the save.
        d.step("click:button1");
        return d;
    }

    /**
     * With a null filter, the first entry of the unfiltered list is picked.
     */
    static void pick(AppDriver d, String field, String filter) {
        d.step("click:" + field);
        if (filter != null) d.step("text:search_src_text=" + filter);
        d.step("item:lookup_search_list=0");
    }

    private static int rows(AppDriver d) {
        return ((RecyclerView) d.view("car_list_recycler_view")).getAdapter().getItemCount();
    }

    /** Leaves My cars and comes back, so the lists load anew from the server. */
    private static void reload(AppDriver d) {
        d.step("click:nav_search");
        d.step("click:nav_cars");
    }

    @Test
    public void publishedCarShowsUnderPublishedAtOnceOnceAndWithItsTwoPhotos() {
        AppDriver d = publishCar();
        assertTrue(d.activity() instanceof MainActivity);
        assertTrue(d.screenText().contains("tv_car_list_model: Toyota Camry"));
        // 55-5*3 = 40.
        assertTrue(d.screenText().contains("tv_car_list_price3: 40"));
        assertEquals(1, rows(d));

        reload(d);
        assertEquals(1, rows(d));   // one upload, though the two photos are encoded side by side
        d.step("item:car_list_recycler_view=0");
        assertTrue(d.activity() instanceof AddCarActivity);
        // Both picked photos were stored with the car and come back in the grid.
        assertEquals(2, ((GridView) d.view("gv_photos")).getAdapter().getCount());
    }

    @Test
    public void unpublishingMovesTheCarToOnEditWithItsNewPriceAndDeleteRemovesIt() {
        AppDriver d = publishCar();
        d.step("item:car_list_recycler_view=0");
        d.step("text:et_price1=70");
        d.step("check:sw_publish=false");
        d.step("click:btn_update_car");
        // Unpublished, the car leaves the Published tab at once; tab 1 (On edit) shows it with the
        // new first price.
        assertEquals(0, rows(d));
        d.step("tab:1");
        assertEquals(1, rows(d));
        assertTrue(d.screenText().contains("tv_car_list_price1: 70"));

        d.step("item:car_list_recycler_view=0");
        d.step("click:btn_delete_car");
        d.step("click:button1");
        assertEquals(0, rows(d));
        // Reloading shows that the server deleted the car too, not just the on-screen list.
        reload(d);
        assertEquals(0, rows(d));
        d.step("tab:1");
        assertEquals(0, rows(d));
    }

    @Test
    public void savingNeedsMakeAndModelAndPublishingAlsoPhotosAndPrices() {
        AppDriver d = Flows.start();
        Flows.signIn(d, Flows.newEmail("owner"), "Owner");
        d.step("click:nav_cars");
        d.step("rotate");   // the saved car still goes to the list on show
        d.step("click:fab");
        d.step("item:select_dialog_listview=0");
        // The highlight colour is how the form marks a missing field.
        int missing = d.activity().getResources().getColor(R.color.colorHighLight);

        d.step("check:sw_publish=true");
        // Publishing an empty form is refused: the form stays open and marks photos, the first
        // price and the make.
        d.step("click:btn_update_car");
        assertTrue(d.activity() instanceof AddCarActivity);
        assertEquals(missing, ((TextView) d.view("tv_photos")).getCurrentTextColor());
        assertEquals(missing, ((TextView) d.view("tv_price1")).getCurrentTextColor());
        assertEquals(missing, ((TextInputLayout) d.view("til_car_brand")).getDefaultHintTextColor().getDefaultColor());

        // Unpublished, only make and model are required, so photos and prices no longer block the
        // save.
        d.step("check:sw_publish=false");
        pick(d, "et_car_brand", "volks");
        d.step("click:btn_update_car");
        assertTrue(d.activity() instanceof AddCarActivity);   // the model is missing still
        assertEquals(missing, ((TextInputLayout) d.view("til_car_model")).getDefaultHintTextColor().getDefaultColor());
        // Once a make is picked, its field loses the highlight, while the model keeps it.
        assertTrue(missing != ((TextInputLayout) d.view("til_car_brand")).getDefaultHintTextColor().getDefaultColor());
        pick(d, "et_car_model", null);
        d.step("click:btn_update_car");
        assertTrue(d.activity() instanceof MainActivity);
        d.step("tab:1");
        assertEquals(1, rows(d));
        assertTrue(d.screenText().contains("tv_car_list_model: Volkswagen"));
    }

    @Test
    public void publishedListLoadsTheNextPageWhenScrolledNearItsEndAgainAfterAFailedOne() {
        AppDriver d = Flows.start();
        Flows.signIn(d, Flows.newEmail("owner"), "Owner");
        // 25 cars against a first page of 20 rows. Car 0 has four prices, so its third is 30; car
        // 1 has null prices and the rest have an empty list, so rows without prices must still
        // render.
        for (int i = 0; i < 25; i++)   // set-up straight at the server: 25 published cars, one with four prices, one with none
            Flows.write("carUpdateInfo", "car:{make:'Kia',model:'Rio" + i + "',state:1,prices:" + (i == 0
                    ? "[{price:40},{price:35},{price:30},{price:25}]" : i == 1 ? "null" : "[]") + ",user:{firebase_id:'" + Flows.uid() + "'}}");
        d.step("click:nav_cars");
        assertEquals(20, rows(d));
        assertTrue(d.screenText().contains("tv_car_list_price3: 30"));
        // The refused page leaves the list at 20 rows; scrolling near the end again loads the
        // remaining 5, giving 25.
        Flows.failNextPage(d, "car_list_recycler_view");
        assertEquals(20, rows(d));
        d.step("scroll:car_list_recycler_view=19");
        assertEquals(25, rows(d));
    }

    @Test
    public void aPhotoThatCannotBeLoadedEndsTheSaveWithAnError() throws Exception {
        AppDriver d = Flows.newCarForm();
        pick(d, "et_car_brand", "volks");
        pick(d, "et_car_model", null);
        File broken = File.createTempFile("broken", ".jpg");
        // ASCII text in a .jpg file, so decoding this second photo fails during the save.
        Files.write(broken.toPath(), "not a picture".getBytes(StandardCharsets.US_ASCII));
        d.step("click:fab_add_photo");
        d.step("pick:" + Flows.photo() + ";" + broken);
        d.step("click:btn_update_car");
        // The save ends with an error toast, no dialog left open, and the form still shown.
        assertTrue(d.newToasts().contains("Error"));
        assertNull(d.dialog());
        assertTrue(d.activity() instanceof AddCarActivity);
    }
}
