/*
 * Runs a single conversation screen: it reads the chat id and the other user from the fragment
 * arguments, pre-fills the list with generated messages, and lets the app user add text, image or
 * location messages. Every added message gets a current-time date string, is appended to the
 * adapter's list, and the list is then sorted ascending with SortByDateComparator, so the newest
 * messages sit at the bottom and the view scrolls there. Tapping an image or location bubble
 * either opens a gallery of all photo messages or a dialog to open, share or copy the location.
 * mChatId, mFromUser and mAppUser are set in onCreateView and must exist before any add method
 * runs.
 */
package com.prinotec.road.fragment.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.s2b.roadsdk.model.Message;
import com.s2b.roadsdk.model.OrderImage;
import com.s2b.roadsdk.model.User;
import com.prinotec.road.L;
import com.prinotec.road.R;
import com.prinotec.road.activity.OrderImageGalleryViewerActivity;
import com.prinotec.road.adapter.MainChatMessengerAdapter;
import com.prinotec.road.fragment.BaseFragment;
import com.prinotec.road.fragment.dialog.DialogSelectorFragment;
import com.prinotec.road.listeners.OnListItemButtonClickListener;
import com.prinotec.road.model.OrderImageViewerPageItem;
import com.prinotec.road.utils.AppUtils;
import com.prinotec.road.utils.DeviceUtils;
import com.prinotec.road.utils.TestUtils;
import com.prinotec.road.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class MainChatMessengerFragment extends BaseFragment {

    public static final String TAG = "MainChatMessengerFragment";
    /** The app user's avatar in the demo chat. */
    public static String APP_USER_LOGO_URL = "https://i.ytimg.com/vi/RN0alpDCmig/hqdefault.jpg";

    private ListView mList;
    private MainChatMessengerAdapter mListAdapter;
    private ImageButton mSendMessageBtn;
    private ImageButton mSendMediaMessageBtn;
    private EditText mMessageEditText;

    /**
     * Chat id and counterpart user come from the "CHAT_ID" and "FROM_USER" arguments set by
     * newInstance.
     */
    private String mChatId;
    private User mFromUser;
    /**
     * The local user, attached as sender or receiver of each message depending on
     * isAppUserMessage.
     */
    private User mAppUser;

    /**
     * Stores the chat id and user as arguments so they survive fragment re-creation and are read
     * back in onCreateView under the same keys.
     */
    public static MainChatMessengerFragment newInstance(String chatId, User user) {
        MainChatMessengerFragment fragment = new MainChatMessengerFragment();
        Bundle args = new Bundle();
        args.putString("CHAT_ID", chatId);
        args.putParcelable("FROM_USER", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main_chat_messeger, container, false);

        Bundle args = getArguments();

        mChatId = args.getString("CHAT_ID");
        mFromUser = args.getParcelable("FROM_USER");

        // mFromUser is dereferenced here and in testFillList, so the "FROM_USER" argument must be
        // non-null.
        L.d("MainChatMessengerFragment onCreateView() mFromUser.logo: " + mFromUser.logo);

        mAppUser = AppUtils.getAppUserData(getActivity());

        // With no stored user data, an empty User is used so the fields below can still be set.
        if (mAppUser == null)
            mAppUser = new User();

        // Falls back to a display name built from first and last name, for example "Ann" and "Lee"
        // give "Ann Lee".
        if (TextUtils.isEmpty(mAppUser.username))
            mAppUser.username = mAppUser.firstname + " " + mAppUser.lastname;

        // Any stored logo is replaced by the fixed avatar URL.
        mAppUser.logo = APP_USER_LOGO_URL;

        mSendMessageBtn = (ImageButton) view.findViewById(R.id.message_send_new_btn);
        mSendMessageBtn.setOnClickListener(onClickListener);

        mSendMediaMessageBtn = (ImageButton) view.findViewById(R.id.message_send_new_media_btn);
        mSendMediaMessageBtn.setOnClickListener(onClickListener);

        mMessageEditText = (EditText) view.findViewById(R.id.message_text_field);

        mListAdapter = new MainChatMessengerAdapter(getActivity(), R.layout.listitem__main_chat_msg, new ArrayList<MainChatMessengerAdapter.ListItem>());
        mListAdapter.setOnListItemButtonClickListener(onListItemButtonClickListener);

        mList = (ListView) view.findViewById(R.id.list);
        mList.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.layout__main_chat_messenger_footer, null));

        mList.setAdapter(mListAdapter);

        // The adapter must already be attached to the list here, because testFillList posts a
        // selection on mList.
        testFillList(20);
        return view;
    }

    /**
     * Clears the adapter and adds count generated messages. Half are text; the other half split
     * evenly between a photo URL and a coordinate pair picked from TestUtils. Each is randomly
     * sent either by the app user or by the counterpart.
     */
    private void testFillList(int count) {
        Random random = new Random();
        mListAdapter.clear();

        LatLng[] randLatLng = TestUtils.LATLNG();
        String cId = mChatId;
        User randomUser = mFromUser;
        // The action-bar title is set to the counterpart's username.
        getActionBarHybrid().setTitle(randomUser.username);
        User appUser = mAppUser;

        for (int i = 0; i < count; i++) {
            MainChatMessengerAdapter.ListItem listItem = new MainChatMessengerAdapter.ListItem();

            listItem.isAppUserMessage = random.nextBoolean();

            listItem.message = new Message();
            listItem.message.id = "" + random.nextInt(9999);
            listItem.message.chat_id = cId;

            // Messages created within the same millisecond get equal dates and compare as 0.
            // Collections.sort is stable, so those keep their insertion order.
            listItem.message.date = "" + System.currentTimeMillis();

            // The nested coin flips give each message a 1/2 chance of text, 1/4 of a photo and 1/4
            // of a location.
            if (random.nextBoolean()) {
                if (random.nextBoolean()) {
                    listItem.message.photo = TestUtils.IMAGES_URLS[random.nextInt(TestUtils.IMAGES_URLS.length)];
                } else {
                    LatLng latLng = randLatLng[random.nextInt(randLatLng.length)];
                    listItem.message.latitude = String.valueOf(latLng.latitude);
                    listItem.message.longitude = String.valueOf(latLng.longitude);
                }
            } else {
                listItem.message.text = TestUtils.TEXTS_RANDOM[random.nextInt(TestUtils.TEXTS_RANDOM.length)];
            }

            // Sender and receiver are swapped by direction, so every message links the same two
            // users.
            if (listItem.isAppUserMessage) {
                listItem.message.fromUser = appUser;
                listItem.message.toUser = randomUser;
            } else {
                listItem.message.fromUser = randomUser;
                listItem.message.toUser = appUser;
            }

            mListAdapter.add(listItem);
        }

        sortList();

        // The selection is posted so it runs after the list has laid out the new items. getCount
        // includes the footer, so getCount() - 1 selects the last row, which is the footer.
        mList.post(new Runnable() {
            @Override
            public void run() {
                mList.setSelection(mList.getCount() - 1);
            }
        });
    }

    /**
     * Appends a text message from the app user to mFromUser, re-sorts so the newest message is
     * last, then scrolls toward the end of the list.
     */
    public void addNewMessageText(String text) {
        Random random = new Random();

        String cId = mChatId;

        MainChatMessengerAdapter.ListItem listItem = new MainChatMessengerAdapter.ListItem();

        listItem.isAppUserMessage = true;

        listItem.message = new Message();
        listItem.message.id = "" + random.nextInt(9999);
        listItem.message.chat_id = cId;

        listItem.message.date = "" + System.currentTimeMillis();

        listItem.message.text = text;

        User appUser = mAppUser;

        listItem.message.fromUser = appUser;
        listItem.message.toUser = mFromUser;


        mListAdapter.add(listItem);

        sortList();

        // getCount includes the footer, so this targets the bottom of the list.
        mList.smoothScrollToPosition(mList.getCount());
    }

    /**
     * Same flow as addNewMessageText, but it sets only the photo URL, so showImageViewer later
     * includes this message.
     */
    public void addNewMessageImageUrl(String url) {
        Random random = new Random();

        String cId = mChatId;

        MainChatMessengerAdapter.ListItem listItem = new MainChatMessengerAdapter.ListItem();

        listItem.isAppUserMessage = true;

        listItem.message = new Message();
        listItem.message.id = "" + random.nextInt(9999);
        listItem.message.chat_id = cId;

        listItem.message.date = "" + System.currentTimeMillis();

        listItem.message.photo = url;

        User appUser = mAppUser;

        listItem.message.fromUser = appUser;
        listItem.message.toUser = mFromUser;

        mListAdapter.add(listItem);

        sortList();

        mList.smoothScrollToPosition(mList.getCount());
    }

    /**
     * Coordinates are stored as decimal strings. Location taps are detected by both latitude and
     * longitude being non-empty.
     */
    public void addNewMessageAddress(double lat, double lng) {
        Random random = new Random();

        String cId = mChatId;

        MainChatMessengerAdapter.ListItem listItem = new MainChatMessengerAdapter.ListItem();

        listItem.isAppUserMessage = true;

        listItem.message = new Message();
        listItem.message.id = "" + random.nextInt(9999);
        listItem.message.chat_id = cId;

        listItem.message.date = "" + System.currentTimeMillis();

        listItem.message.latitude = "" + lat;
        listItem.message.longitude = "" + lng;

        User appUser = mAppUser;

        listItem.message.fromUser = appUser;
        listItem.message.toUser = mFromUser;

        mListAdapter.add(listItem);

        sortList();

        mList.smoothScrollToPosition(mList.getCount());
    }

    /**
     * Ascending order: the earliest message comes first and the newest is at the bottom, next to
     * the footer.
     */
    public void sortList() {
        Collections.sort(mListAdapter.getData(), new SortByDateComparator());
    }


    ///////////////////////////////// listeners /////////////////////////////////////////////////

    private OnListItemButtonClickListener onListItemButtonClickListener = new OnListItemButtonClickListener() {
        @Override
        public void onListItemButtonClick(BaseAdapter adapter, int itemPosition, Object item, View btnView, int btnId) {
            MainChatMessengerAdapter.ListItem listItem = (MainChatMessengerAdapter.ListItem) item;
            // The to and from image buttons behave the same. A message with both coordinates opens
            // the location dialog; any other message opens the gallery at its position.
            switch (btnId) {
                case R.id.to__img_btn:
                    {
                        if(!TextUtils.isEmpty(listItem.message.latitude) && !TextUtils.isEmpty(listItem.message.longitude)) {
                            showShareLocationDialog(listItem);
                        }
                        else {
                            showImageViewer(itemPosition);
                        }
                    }
                    break;

                case R.id.from__img_btn:
                {
                    if(!TextUtils.isEmpty(listItem.message.latitude) && !TextUtils.isEmpty(listItem.message.longitude)) {
                        showShareLocationDialog(listItem);
                    }
                    else {
                        showImageViewer(itemPosition);
                    }
                }
                break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.message_send_new_btn:
                    // An empty field is ignored. Otherwise the trimmed text is added and the field
                    // is cleared.
                    if (!TextUtils.isEmpty(mMessageEditText.getText())) {
                        addNewMessageText(mMessageEditText.getText().toString().trim());
                        mMessageEditText.setText("");
                    }
                    break;

                case R.id.message_send_new_media_btn:
                    {
                        // Option order matters: index 0 sends a random test image URL and index 1
                        // sends a random test coordinate, matching the which cases below.
                        final CharSequence[] titles = {getString(R.string.chat_messenger__send_media__image), getString(R.string.chat_messenger__send_media__location)};
                        DialogSelectorFragment.showDialog(getActivity(), MainChatMessengerFragment.this, getString(R.string.send), titles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Random random = new Random();
                                switch (which) {
                                    case 0:
                                    {
                                        String photoUrl = TestUtils.IMAGES_URLS[random.nextInt(TestUtils.IMAGES_URLS.length)];
                                        addNewMessageImageUrl(photoUrl);
                                    }
                                    break;

                                    case 1:
                                    {
                                        LatLng[] radnLatLng = TestUtils.LATLNG();
                                        LatLng latLng = radnLatLng[random.nextInt(radnLatLng.length)];
                                        addNewMessageAddress(latLng.latitude, latLng.longitude);
                                    }
                                    break;
                                }

                            }
                        });
                    }
                    break;
            }
        }
    };

    private void showShareLocationDialog(MainChatMessengerAdapter.ListItem listItem) {

        final CharSequence[] titles = {getString(R.string.chat_messenger__location_msg__share_dialog__map), getString(R.string.chat_messenger__location_msg__share_dialog__share), getString(R.string.chat_messenger__location_msg__share_dialog__copy_address)};
        // latitude and longitude are parsed with Double.valueOf, so a non-numeric value throws.
        // Callers reach this only when both strings are non-empty.
        String addressText = mListAdapter.getAddressTextByLatLng(Double.valueOf(listItem.message.latitude), Double.valueOf(listItem.message.longitude));

        // When no address text is available, it falls back to "lat,lng", for example
        // "55.75,37.61", and that string becomes the dialog title and the shared or copied text.
        if(TextUtils.isEmpty(addressText))
            addressText = listItem.message.latitude + "," + listItem.message.longitude;

        final String title = addressText;

        DialogSelectorFragment.showDialog(getActivity(), this, title, titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The cases follow the titles array: 0 opens a map at the coordinates, 1 opens a
                // share chooser with the address text as plain text, and 2 copies it to the
                // clipboard with a toast shown only on success.
                switch (which) {
                    case 0:
                        DeviceUtils.openMap(getActivity(), listItem.message.latitude, listItem.message.longitude);
                        break;

                    case 1:
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, title), titles[1]));
                        break;

                    case 2:
                        if(DeviceUtils.copyTextToClipBoard(getActivity(), title))
                            Toast.makeText(getActivity(), getActivity().getString(R.string.copy_text_to_clipboard), Toast.LENGTH_SHORT).show();
                        break;

                }

            }
        });
    }

    /**
     * Builds one gallery page for every message that has a photo, in list order, and marks as
     * selected the page whose data index equals itemPosition.
     */
    private void showImageViewer(int itemPosition) {

        ArrayList<MainChatMessengerAdapter.ListItem> data = mListAdapter.getData();

        ArrayList<OrderImageViewerPageItem> imgPageItems = new ArrayList<>();
        for(int i=0; i<data.size(); i++) {

            MainChatMessengerAdapter.ListItem lItem = data.get(i);

            if(!TextUtils.isEmpty(lItem.message.photo)) {

                OrderImageViewerPageItem imgPageItem = new OrderImageViewerPageItem();

                imgPageItem.orderImage = new OrderImage();
                imgPageItem.orderImage.url = lItem.message.photo;
                imgPageItem.orderImage.urlOriginal = lItem.message.photo;
                // fromUser is dereferenced, so every photo message must have a sender; all
                // messages created in this class set one.
                imgPageItem.orderImage.descName = lItem.message.fromUser.username;

                // Long.valueOf throws on a non-numeric date. Every date set in this class is a
                // millisecond string.
                long dateMills = Long.valueOf(lItem.message.date);
                imgPageItem.orderImage.descDesc = Utils.formatDateToString(dateMills, new SimpleDateFormat("HH:mm, dd MMM"));

                // If the tapped item has no photo, no page is marked selected.
                imgPageItem.selected = (i == itemPosition);
                imgPageItems.add(imgPageItem);
            }
        }

        Intent intent = OrderImageGalleryViewerActivity.getIntent(getActivity(), imgPageItems, null);
        getActivity().startActivity(intent);

    }

    ///////////////////////////////// SortByDateComparator /////////////////////////////////////////////////

    public static class SortByDateComparator implements Comparator<MainChatMessengerAdapter.ListItem> {
        @Override
        public int compare(MainChatMessengerAdapter.ListItem o1, MainChatMessengerAdapter.ListItem o2) {
            // A date that fails to parse makes the pair compare as equal instead of throwing, so
            // it keeps its relative place in the stable sort.
            int i = 0;
            try {
                long date1 = Long.valueOf(o1.message.date);
                long date2 = Long.valueOf(o2.message.date);
                if (date1 > date2) {
                    i = 1;
                } else if (date1 < date2) {
                    i = -1;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return i;
        }
    }
}
