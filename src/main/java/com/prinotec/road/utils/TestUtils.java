package com.prinotec.road.utils;

import com.google.android.gms.maps.model.LatLng;
import com.prinotec.road.fragment.order.OrderImageGalleryViewerPageFragment;
import com.s2b.roadsdk.model.User;

import java.util.Random;

/**
 * Demo data of the chat screens.
 */
public class TestUtils {

    private static final Random RANDOM = new Random();

    private static final String[][] USERS = {
            {"Anna", "Berg"}, {"Tom", "Walker"}, {"Lena", "Novak"}, {"Mark", "Fisher"}, {"Eva", "Lind"}};

    public static final String[] TEXTS_RANDOM = {
            "I am on the highway now, about two hours to go.",
            "The loading dock is closed until nine.",
            "Please call me when you reach the gate.",
            "Traffic is heavy near the bridge.",
            "The documents are in the cabin.",
            "Unloading is done, heading back.",
            "Can you send me the exact address?",
            "I will take a short break at the next station."};

    /**
     * Demo photos on the viewer's photo host. Each url is a prefix of exactly 91 characters (the
     * viewer's urlOriginalMask, a "demo___…/" folder as filler) and the photo's name, so the
     * viewer, which keeps url.substring(91) behind urlOriginalMask, asks for the same photo.
     * Built from the mask when this class loads and again on each LATLNG() call.
     */
    public static final String[] IMAGES_URLS = new String[5];

    static {
        fillImagesUrls();
    }

    private static void fillImagesUrls() {
        StringBuilder prefix = new StringBuilder(OrderImageGalleryViewerPageFragment.urlOriginalMask).append("demo");
        while (prefix.length() < 90) {
            prefix.append('_');
        }
        prefix.append('/');
        for (int i = 0; i < IMAGES_URLS.length; i++) {
            IMAGES_URLS[i] = prefix + "demo_" + (i + 1) + ".png";
        }
    }

    public static User getRandomUser() {
        String[] name = USERS[RANDOM.nextInt(USERS.length)];
        User user = new User();
        user.id = String.valueOf(1000 + RANDOM.nextInt(9000));
        user.firstname = name[0];
        user.lastname = name[1];
        user.username = name[0] + " " + name[1];
        return user;
    }

    public static String getRandomText() {
        return TEXTS_RANDOM[RANDOM.nextInt(TEXTS_RANDOM.length)];
    }

    public static LatLng[] LATLNG() {
        fillImagesUrls();
        return new LatLng[]{
                new LatLng(52.5200, 13.4050),
                new LatLng(52.2297, 21.0122),
                new LatLng(50.0755, 14.4378),
                new LatLng(48.2082, 16.3738),
                new LatLng(54.6872, 25.2797)};
    }
}
