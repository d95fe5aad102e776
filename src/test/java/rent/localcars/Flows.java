package rent.localcars;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;

/**
 * Steps the job tests share: a fresh app start, a new person signing in through the app's own screens; and setup
 * straight at the stand-in server, as the signed-in user of the app.
 */
class Flows {
    private static final AtomicInteger sPeople = new AtomicInteger();
    // Georgia's cities in the lookup list: Tbilisi 0, Batumi 1, Kutaisi 2.
    private static final String[] CITY_IDS = {"5f0000000000000000a00101", "5f0000000000000000a00102", "5f0000000000000000a00103"};

    /** Starts the app signed out (the sign-in of an earlier test in this JVM is dropped). */
    static AppDriver start() {
        FirebaseAuth.getInstance().signOut();
        App.setCurrentUser(null);
        return AppDriver.launch();
    }

    /** A new e-mail address for this run, so tests sharing the server do not meet. */
    static String newEmail(String name) {
        return name.toLowerCase() + sPeople.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    /** A new owner, signed in, on AddCarActivity's form for a car (My cars, the add button, Car). */
    static AppDriver newCarForm() {
        AppDriver d = start();
        signIn(d, newEmail("owner"), "Owner");
        d.step("click:nav_cars");
        d.step("click:fab");
        d.step("item:select_dialog_listview=0");
        return d;
    }

    /** Signs in from MainActivity's menu with the Google button (no e-mail confirmation), back on MainActivity. */
    static void signIn(AppDriver d, String email, String name) {
        d.step("click:mi_login");
        d.step("click:button_sign_in_google");
        d.step("text:email=" + email);
        d.step("text:name=" + name);
        d.step("click:sign_in");
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static String token() {
        return FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
    }

    /** A small JPEG file, as the photo picker would hand over. */
    static String photo() {
        try {
            File f = File.createTempFile("photo", ".jpg");
            ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", f);
            return f.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A form POST to the stand-in server (/do) with the method and the keys and values; its reply, not refused. */
    static JsonArray call(String method, String... keyValues) {
        try {
            StringBuilder form = new StringBuilder("method=" + method);
            for (int i = 0; i < keyValues.length; i += 2)
                form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/do").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes("UTF-8"));
            JsonArray reply = JsonParser.parseString(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getAsJsonArray();
            JsonObject first = reply.size() > 0 ? reply.get(0).getAsJsonObject() : null;
            assertTrue(reply.toString(), first == null || !first.has("result") || first.getAsJsonObject("result").get("code").getAsInt() == 0);
            return reply;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A write as the app sends it: the items (e.g. "car:{...}") with the signed-in user's token, wrapped in data. */
    static JsonArray write(String method, String items) {
        return call(method, "data", "{data:{token:'" + token() + "'," + items + "}}");
    }

    private static String id(JsonArray reply) {
        return reply.get(0).getAsJsonObject().getAsJsonObject("_id").get("$oid").getAsString();
    }

    /** Publishes a Toyota Camry of the signed-in user in Georgia's city with one photo and three prices; its _id. */
    static String publishCar(int city, String engine) {
        try {
            String jpeg = Base64.getUrlEncoder().withoutPadding().encodeToString(Files.readAllBytes(Paths.get(photo())));
            return id(write("carUpdateInfo", "car:{vehicle_type:0,state:1,make:'Toyota',model:'Camry',engine:'" + engine
                    + "',transmission:1,fuel:0,doors:'4',seats:'5',air_condition:1,latitude:41.7,longitude:44.8,"
                    + "prices:[{days_from:1,days_to:3,price:30,currency:'GEL'},{days_from:4,days_to:7,price:25,currency:'GEL'},"
                    + "{days_from:8,days_to:0,price:20,currency:'GEL'}],user:{firebase_id:'" + uid() + "',name:'Olga',"
                    + "address:'Rustaveli 1',country:{name:'Georgia',code:'GE',currency:{code1:'GEL'}},city:{city_id:'"
                    + CITY_IDS[city] + "'}}},images:[{b64data:'" + jpeg + "'}]"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A booking request of the signed-in user (Rita) for the car, dates in days from today; its _id. */
    static String book(String car, int from, int to) {
        write("carBookRequestAdd", "car_book_request:{car:{_id:{$oid:'" + car + "'}},user:{firebase_id:'" + uid()
                + "',name:'Rita'},date_from:{$numberLong:'" + day(from).getTimeInMillis() + "'},date_to:{$numberLong:'"
                + day(to).getTimeInMillis() + "'},state:0}");
        return id(call("getCarBookRequest", "firebase_id", uid(), "token", token()));
    }

    /** The owner (by the owner's token) confirms the booking request. */
    static void confirm(String request, String ownerToken) {
        call("carBookingRequestUpdate", "data", "{data:{token:'" + ownerToken + "',car_book_request:{_id:{$oid:'" + request
                + "'},state:1}}}");
    }

    /**
     * A next page of the list that fails: the app's user gets a new ID token the server has not seen, so the page
     * scrolled to is refused; then the app signs the token in, as its next start would.
     */
    static void failNextPage(AppDriver d, String list) {
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true);
        d.step("scroll:" + list + "=19");
        String toasts = d.newToasts().toString();
        assertTrue(toasts, toasts.contains("ErrorCode: 400"));
        call("userLogin", "firebase_id", uid(), "token", token());
        d.step("scroll:" + list + "=0");
    }

    /** Today plus the days. */
    static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return c;
    }
}
