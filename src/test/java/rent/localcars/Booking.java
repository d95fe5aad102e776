package rent.localcars;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Setup for the chat and feedback tests: owner and renter sign in through the app; the owner's published car, the
 * renter's booking of it and the owner's confirmation are direct calls to the stand-in server with the tokens the app
 * signed in with (the other party's messages stand for the other device).
 */
final class Booking {
    private static final long DAY = 24L * 60 * 60 * 1000;
    final String owner = Flows.newEmail("Olga"), id;
    private final String ownerToken, ownerUid;

    /** Booked from fromDays to toDays from now (the server takes past days), confirmed when asked; the renter stays signed in. */
    Booking(AppDriver d, int fromDays, int toDays, boolean confirm) {
        Flows.signIn(d, owner, "Olga");
        ownerToken = token();
        ownerUid = uid();
        JsonObject car = JsonParser.parseString("{make:'Toyota',model:'Camry',engine:'1.6',state:1,vehicle_type:0,"
                + "transmission:1,fuel:0,air_condition:1,seats:'4',doors:'4',latitude:0,longitude:0,prices:[{days_from:1,"
                + "days_to:3,price:30,currency:'GEL'}],user:{name:'Olga',country:{code:'GE',name:'Georgia',currency:"
                + "{code1:'GEL'}},city:{country_code:'GE',name:'Tbilisi'}}}").getAsJsonObject();
        car.getAsJsonObject("user").addProperty("firebase_id", ownerUid);
        String carId = write("carUpdateInfo", "car", car, ownerToken).getAsJsonObject("_id").get("$oid").getAsString();
        Flows.signIn(d, Flows.newEmail("Rita"), "Rita");
        long now = System.currentTimeMillis();
        JsonObject request = JsonParser.parseString("{car:{_id:{$oid:'" + carId + "'}},user:{firebase_id:'" + uid()
                + "',name:'Rita'},date_from:{$numberLong:'" + (now + fromDays * DAY) + "'},date_to:{$numberLong:'"
                + (now + toDays * DAY) + "'}}").getAsJsonObject();
        write("carBookRequestAdd", "car_book_request", request, token());
        id = call("method=getCarBookRequest&firebase_id=" + uid() + "&token=" + token()).get(0).getAsJsonObject()
                .getAsJsonObject("_id").get("$oid").getAsString();
        if (confirm) write("carBookingRequestUpdate", "car_book_request",
                JsonParser.parseString("{_id:{$oid:'" + id + "'},state:1}").getAsJsonObject(), ownerToken);
    }

    /** A message of the owner, sent from the owner's device. */
    void ownerSays(String text) {
        call("method=addChatMessage&token=" + ownerToken + "&from_user_id=" + ownerUid + "&request_id=" + id
                + "&text=" + enc(text));
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private static String token() {
        return FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
    }

    private static JsonObject write(String method, String name, JsonObject item, String token) {
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.add(name, item);
        JsonObject body = new JsonObject();
        body.add("data", data);
        JsonObject reply = call("method=" + method + "&data=" + enc(body.toString())).get(0).getAsJsonObject();
        if (reply.getAsJsonObject("result").get("code").getAsInt() != 0) throw new IllegalStateException(reply.toString());
        return reply;
    }

    private static JsonArray call(String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/do").openConnection();
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonArray();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
