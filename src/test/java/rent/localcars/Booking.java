package rent.localcars;

/**
 * Setup for the chat and feedback tests: owner and renter sign in through the app; the owner's published car, the
 * renter's booking of it and the owner's confirmation are direct calls to the stand-in server with the tokens the app
 * signed in with (the other party's messages stand for the other device).
 */
final class Booking {
    final String owner = Flows.newEmail("Olga"), id;
    private final String ownerToken, ownerUid;

    /** Booked from fromDays to toDays from now (the server takes past days), confirmed when asked; the renter stays signed in. */
    Booking(AppDriver d, int fromDays, int toDays, boolean confirm) {
        Flows.signIn(d, owner, "Olga");
        ownerToken = Flows.token();
        ownerUid = Flows.uid();
        String car = Flows.publishCar(0, "1.6");
        Flows.signIn(d, Flows.newEmail("Rita"), "Rita");
        id = Flows.book(car, fromDays, toDays);
        if (confirm) Flows.confirm(id, ownerToken);
    }

    /** A message of the owner, sent from the owner's device. */
    void ownerSays(String text) {
        Flows.call("addChatMessage", "token", ownerToken, "from_user_id", ownerUid, "request_id", id, "text", text);
    }
}
