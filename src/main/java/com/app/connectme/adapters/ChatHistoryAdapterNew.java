/*
 * Binds a list of chat message records to a RecyclerView. Each row gets a received or sent bubble,
 * then shows text, a shared contact, a location pin, an image, a voice clip, a location snapshot
 * or a video, depending on which fields the record carries. Each media row reads its status code
 * ("1" to "7") to choose its overlay, icon or spinner, and taps on those controls start
 * DownloadService, ReuploadService, a viewer activity or in-row audio playback. A status change
 * reloads the row from DatabaseManager, edits its status and passes it to updateRow, which
 * replaces the list entry and redraws. A long press highlights a row and opens an action mode
 * offering copy and delete; delete asks first, then removes the record from the database and the
 * list.
 */
package com.app.connectme.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.connectme.ConnectMEPlus;
import com.app.connectme.R;
import com.app.connectme.chat.ViewImageFromChat;
import com.app.connectme.database.DatabaseManager;
import com.app.connectme.multiuploading.DownloadService;
import com.app.connectme.multiuploading.ReuploadService;
import com.app.connectme.utils.BlurBuilder;
import com.app.connectme.utils.ChatUtils;
import com.app.connectme.utils.ConnectMeChatUtils;
import com.app.connectme.utils.InternetUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.linphone.LocationActivity;

/**
 * @Description: Adapter for chat screen of ConnectMe App
 */
public class ChatHistoryAdapterNew extends RecyclerView.Adapter<ChatHistoryAdapterNew.CustomViewHolderNew> {

    /**
     * Context used for inflating, resources, toasts and starting activities and services.
     * onSetMenuItems casts it to Activity, so long-press menus need an Activity here.
     */
    private Context mContext;

    /**
     * Rows shown by the adapter. The constructor keeps the reference it is given, so insert,
     * remove and updateRow change the caller's list directly. A null list counts as zero items in
     * getItemCount.
     */
    private List<com.app.connectme.modelclasses.ChatValueHolder> chatValueHolderList;

    /**
     * Used here only to turn message text into a Spannable with smileys through getSmiledText.
     */
    ConnectMEPlus connectMEOBJ;
    /**
     * Action mode opened by the latest long press. The delete dialog's buttons call finish on it,
     * so onSetMenuItems must have set it before clearChatRow shows the dialog.
     */
    private ActionMode actionMode;
    /**
     * Public static copy of the tapped image's Base64 placeholder, written just before
     * ViewImageFromChat starts. Being static, it holds the latest tap across every adapter
     * instance.
     */
    public static String bitMapData;

    /**
     * from and to are passed unchanged as extras to DownloadService and ReuploadService.
     */
    private String from, to, xmpp_server, username;
    /**
     * Parsed again from each record at the start of onBindViewHolder. Both become 0 when parsing
     * fails, which hides the location indicators for that row.
     */
    double latitude, longitude;
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
    /**
     * Set from a contact row's shortened name when it differs from the number; each later contact
     * row bound overwrites it.
     */
    String nameToCopy = "";

    String date_to_compare = "";

    private ImageLoader imageLoader;

    private int postionPlaying = -1;

    /**
     * One player shared by every adapter instance because the field is static. Stop and completion
     * paths release it and set it to null, and onPlayMusic creates a new one when it finds null,
     * so every use must check for null first.
     */
    public static MediaPlayer mediaPlayer;

    /**
     * Adapter position of the clip now playing, or -1 when none. playAudioFile compares it with
     * the tapped position to choose between stopping, switching and starting.
     */
    private int currentPlayingPosition = -1;

    /**
     * Supplies isConnectedToInternet for the audio resend path; the other network checks call
     * ChatUtils.isNetworkAvailable instead.
     */
    InternetUtils utils;

    /**
     * Each new adapter puts a fresh player into the static mediaPlayer field and configures the
     * app-wide ImageLoader, so creating a second adapter replaces the player the first one was
     * using.
     */
    public ChatHistoryAdapterNew(Context mContext, List<com.app.connectme.modelclasses.ChatValueHolder> chatValueHolderList, String from, String to) {
        this.mContext = mContext;
        this.chatValueHolderList = chatValueHolderList;
        connectMEOBJ = new ConnectMEPlus();
        this.from = from;
        this.to = to;

        initializeMediaPlayer();

        initImageLoader();

        utils = new InternetUtils(mContext);
    }

    /**
     * Returns the position itself, so every row has its own view type. onCreateViewHolder relies
     * on this to find the record and pick its layout, and RecyclerView then reuses a holder only
     * for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        com.app.connectme.modelclasses.ChatValueHolder vh = chatValueHolderList.get(position);
        return position;
    }

    @Override
    public CustomViewHolderNew onCreateViewHolder(ViewGroup vGroup, int viewType) {

// Inflate the layout according to the direction of the message (view type is the position)
        View view = null;
        // viewType equals the position (see getItemViewType), so this is the record that will be
        // bound into the new holder.
        com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector = chatValueHolderList.get(viewType);
        String in_out = chatHistoryVector.getIsInOut();

        chatHistoryVector.getChatDate();
        Date date = new Date();// getting date
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = dateFormat.format(date);
        // Only "incoming" and "outgoing" pick a layout: the received one is inflated with
        // mContext, the sent one with the parent's context. For any other value the view stays
        // null when it reaches the holder constructor.
        if (in_out.equals("incoming"))
        {
            view = LayoutInflater.from(mContext).inflate(R.layout.message_received, vGroup, false);
        } else if (in_out.equals("outgoing"))
        {
            view = LayoutInflater.from(vGroup.getContext()).inflate(R.layout.message_sent, vGroup, false);
        }
        CustomViewHolderNew viewHolder = new CustomViewHolderNew(view);
        return viewHolder;
    }

    /**
     * Adds the record at the index and reports only that insertion; rows after it move down by
     * one.
     */
    public void insert(int position, com.app.connectme.modelclasses.ChatValueHolder data) {
        chatValueHolderList.add(position, data);
        notifyItemInserted(position);
    }

    /**
     * Finds the record with equals. It must be in the list, because indexOf gives -1 for a missing
     * record and remove(-1) throws IndexOutOfBoundsException.
     */
    public void remove(com.app.connectme.modelclasses.ChatValueHolder data) {
        int position = chatValueHolderList.indexOf(data);
        chatValueHolderList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Fills one row in a fixed order: common reset and delivery ticks, then text or contact,
     * location indicator, image, audio, location snapshot, video. Each media section sets the
     * visibility of every part again, so when a record carries several kinds the last matching
     * section decides the layout. For example, a record with both an image and a video ends up in
     * the video layout. Click listeners capture the position given here and later use it as the
     * list index for updateRow and the service extras.
     */
    @Override
    public void onBindViewHolder(final CustomViewHolderNew customViewHolder, final int position) {
        // Get the object from list at position specified
        final com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector = chatValueHolderList.get(position);
        final String in_out = chatHistoryVector.getIsInOut();

        // Common 
        try {
            // Prefixing "" turns a null coordinate into the text "null", which Double.valueOf
            // rejects. The catch then sets both to 0, which the location check treats as no
            // location.
            latitude = Double.valueOf("" + chatHistoryVector.getLatitude());
            longitude = Double.valueOf("" + chatHistoryVector.getLongitude());
        } catch (Exception e) {
            latitude = 0;
            longitude = 0;
        }

        // getChatTime formats the stored epoch millis as a date and time; convertDateTime then
        // keeps only hour, minute and AM/PM marker for the row's time label.
        String chatTime = getChatTime(chatHistoryVector);
        final String chatTimeCompare = ConnectMeChatUtils.convertDateTime("dd-MM-yyyy hh:mm a", "hh:mm a", chatTime);

        customViewHolder.timeText.setText(chatTimeCompare);

        // Every part is reset to the plain-text layout first, because a holder keeps the
        // visibility left by its previous bind.
        customViewHolder.messageTxt.setVisibility(View.VISIBLE);
        customViewHolder.imageView.setVisibility(View.GONE);
        customViewHolder.contactAudioLayout.setVisibility(View.GONE);
        customViewHolder.contactImage.setVisibility(View.GONE);
        customViewHolder.contactName.setVisibility(View.GONE);
        customViewHolder.contactNumber.setVisibility(View.GONE);
        customViewHolder.timeText.setVisibility(View.VISIBLE);
        customViewHolder.fragmentFramevideoaudio.setVisibility(View.GONE);
        customViewHolder.layoutMainchatbox.setVisibility(View.VISIBLE);
        customViewHolder.audioLayout.setVisibility(View.GONE);
        customViewHolder.audioIcon.setVisibility(View.GONE);
        customViewHolder.audio_progress_bar.setVisibility(View.GONE);
        customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);
        customViewHolder.layoutLoading.setVisibility(View.GONE);
        customViewHolder.progressBar.setVisibility(View.GONE);
        customViewHolder.indicatorLocationvideo.setVisibility(View.GONE);
        customViewHolder.indicatorLocation.setVisibility(View.GONE);


        // Delivery ticks appear only on sent messages. isRead "1" shows the sent icon and "2" the
        // delivered icon, each with a white variant for the media overlay. Any other value keeps
        // the drawable the layout or an earlier bind left there.
        if (chatHistoryVector.getIsInOut().equals("outgoing")) {

            customViewHolder.indicatorReceivedvideo.setVisibility(View.VISIBLE);
            customViewHolder.indicatorReceived.setVisibility(View.VISIBLE);
            if (chatHistoryVector.getIsRead().equals("1"))
            {

                customViewHolder.indicatorReceivedvideo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sent_icon_white));
                customViewHolder.indicatorReceived.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sent_icon));
            } else if (chatHistoryVector.getIsRead().equals("2")) {
                customViewHolder.indicatorReceivedvideo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.delivered_icon_white));
                customViewHolder.indicatorReceived.setImageDrawable(mContext.getResources().getDrawable(R.drawable.delivered_icon));
            }

        } else {
            customViewHolder.indicatorReceivedvideo.setVisibility(View.GONE);
            customViewHolder.indicatorReceived.setVisibility(View.GONE);
        }

        // Rows marked by a long press get the search_bg colour; all others are set back to white
        // so a reused holder loses an old highlight.
        if (chatHistoryVector.isSelected())
            customViewHolder.message_box.setBackgroundColor(mContext.getResources().getColor(R.color.search_bg));
        else customViewHolder.message_box.setBackgroundColor(mContext.getResources().getColor(R.color.white));

        // Common


        //*******SET CONTACT******//
        if ((chatHistoryVector.getContact_name() != null && !chatHistoryVector.getContact_name().equals(""))) {

            // A non-empty contact name makes this a contact card. The text body is hidden and the
            // name, number and a default avatar are shown.
            customViewHolder.messageTxt.setVisibility(View.GONE);
            customViewHolder.imageView.setVisibility(View.GONE);
            customViewHolder.contactAudioLayout.setVisibility(View.VISIBLE);
            customViewHolder.contactImage.setVisibility(View.VISIBLE);
            customViewHolder.contactName.setVisibility(View.VISIBLE);
            customViewHolder.contactNumber.setVisibility(View.VISIBLE);
            customViewHolder.timeText.setVisibility(View.VISIBLE);
            customViewHolder.fragmentFramevideoaudio.setVisibility(View.GONE);
            customViewHolder.layoutMainchatbox.setVisibility(View.VISIBLE);
            customViewHolder.audioLayout.setVisibility(View.GONE);
            customViewHolder.audioIcon.setVisibility(View.GONE);
            customViewHolder.audio_progress_bar.setVisibility(View.GONE);
            customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);
            customViewHolder.layoutLoading.setVisibility(View.GONE);
            customViewHolder.progressBar.setVisibility(View.GONE);

            String name = chatHistoryVector.getContact_name();
            // Names over 16 characters are cut to the first 15 plus "..": a 20-character name
            // becomes its first 15 characters followed by "..". The shortened form only feeds
            // nameToCopy; the card below shows the full name.
            if (name.length() > 16)
                name = name.substring(0, 15) + "..";
            if (!name.equals(chatHistoryVector.getContact_number())) {
                nameToCopy = name;
            }

            //SETTING CONTACT NAME AND NUMBER
            customViewHolder.contactName.setText(chatHistoryVector.getContact_name());
            customViewHolder.contactNumber.setText(chatHistoryVector.getContact_number());
            customViewHolder.contactImage.setImageDrawable(mContext.getResources()
                    .getDrawable(R.drawable.topbar_avatar));

            Spannable.Factory.getInstance().newSpannable("");

        } else {
            // Plain text row: the body shows the message with smileys replaced by getSmiledText.
            customViewHolder.messageTxt.setVisibility(View.VISIBLE);
            customViewHolder.imageView.setVisibility(View.GONE);
            customViewHolder.contactAudioLayout.setVisibility(View.GONE);
            customViewHolder.contactImage.setVisibility(View.GONE);
            customViewHolder.contactName.setVisibility(View.GONE);
            customViewHolder.contactNumber.setVisibility(View.GONE);
            customViewHolder.timeText.setVisibility(View.VISIBLE);
            customViewHolder.fragmentFramevideoaudio.setVisibility(View.GONE);
            customViewHolder.layoutMainchatbox.setVisibility(View.VISIBLE);
            customViewHolder.audioLayout.setVisibility(View.GONE);
            customViewHolder.audioIcon.setVisibility(View.GONE);
            customViewHolder.audio_progress_bar.setVisibility(View.GONE);
            customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);
            customViewHolder.layoutLoading.setVisibility(View.GONE);
            customViewHolder.progressBar.setVisibility(View.GONE);
            customViewHolder.indicatorLocationvideo.setVisibility(View.GONE);


            Spannable text = connectMEOBJ.getSmiledText(mContext, chatHistoryVector.getChatText().toString());

            // A conference invitation is shown as raw text with a tap hint added, without smiley
            // conversion. The click listener below checks the displayed text to decide whether a
            // tap starts the conference.
            if (chatHistoryVector.getChatText().toString().contains("is inviting you to join an instant conference")) {
                String stringTextMessage=chatHistoryVector.getChatText().toString()+"\n\n***Tap anywhere to join conference call";
                customViewHolder.messageTxt.setText(stringTextMessage);

            } else {
                customViewHolder.messageTxt.setText(text);

            }


        }


        // Attached to every row. Only text that ChatUtils.checkIsConferenceText accepts reacts, by
        // calling ChatUtils.startInstanceConf.
        customViewHolder.messageTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatUtils.checkIsConferenceText(customViewHolder.messageTxt.getText().toString()))
                {
                    Log.e("connect", "inside ");

                    ChatUtils.startInstanceConf(mContext);
                }

            }
        });

        // Opens the system insert-contact screen prefilled with the name and number shown on the
        // card. The listener is set on every row, but this layout is visible only on contact rows.
        customViewHolder.contactAudioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent i = new Intent(Intent.ACTION_INSERT);
                i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                i.putExtra(ContactsContract.Intents.Insert.NAME, "" + customViewHolder.contactName.getText().toString());
                i.putExtra(ContactsContract.Intents.Insert.PHONE, "" + customViewHolder.contactNumber.getText().toString());
                mContext.startActivity(i);
            }
        });


        //*******SET LOCATION******//
        if (latitude != 0 || longitude != 0) {


            // A location counts when either coordinate is non-zero, so latitude 0 with a non-zero
            // longitude still shows the pin. The indicator over text and the one over media get
            // the same behaviour.
            customViewHolder.indicatorLocation.setVisibility(View.VISIBLE);


            customViewHolder.indicatorLocationvideo.setVisibility(View.VISIBLE);

            customViewHolder.indicatorLocationvideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Coordinates are sent as strings built from the record's raw values, not from
                    // the parsed latitude and longitude fields.
                    Intent intentSELECT = new Intent(mContext, LocationActivity.class);
                    intentSELECT.putExtra("latitude", "" + chatHistoryVector.getLatitude());
                    intentSELECT.putExtra("longitude", "" + chatHistoryVector.getLongitude());
                    mContext.startActivity(intentSELECT);
                }
            });

            customViewHolder.indicatorLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentSELECT = new Intent(mContext, LocationActivity.class);
                    intentSELECT.putExtra("latitude", "" + chatHistoryVector.getLatitude());
                    intentSELECT.putExtra("longitude", "" + chatHistoryVector.getLongitude());
                    mContext.startActivity(intentSELECT);
                }
            });

        } else {
            customViewHolder.indicatorLocation.setVisibility(View.GONE);
            customViewHolder.indicatorLocationvideo.setVisibility(View.GONE);
        }

        //*******SET IMAGE******//

        if (chatHistoryVector.getImage() != null && !chatHistoryVector.getImage().equals("")) {

            // Image message: the text bubble is hidden and the media frame, with its own time
            // label, is shown.
            customViewHolder.messageTxt.setVisibility(View.GONE);
            customViewHolder.imageView.setVisibility(View.VISIBLE);
            customViewHolder.contactAudioLayout.setVisibility(View.GONE);
            customViewHolder.contactImage.setVisibility(View.GONE);
            customViewHolder.contactName.setVisibility(View.GONE);
            customViewHolder.contactNumber.setVisibility(View.GONE);
            customViewHolder.timeText.setVisibility(View.VISIBLE);
            customViewHolder.fragmentFramevideoaudio.setVisibility(View.VISIBLE);
            customViewHolder.layoutMainchatbox.setVisibility(View.GONE);
            customViewHolder.audioLayout.setVisibility(View.GONE);
            customViewHolder.audioIcon.setVisibility(View.GONE);
            customViewHolder.audio_progress_bar.setVisibility(View.GONE);
            customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);
            customViewHolder.layoutLoading.setVisibility(View.GONE);
            customViewHolder.progressBar.setVisibility(View.GONE);


            customViewHolder.messageTimevideo.setText(chatTimeCompare + "");

            Log.e("aa8", "chatHistoryVector.getMsgStatus() " + chatHistoryVector.getMsgStatus());
            // Overlay by status: "2" (uploading) and "5" (downloading) show the spinner, "3" a
            // download button, "6" a resend button, and "1" and "4" the bare image. Prefixing ""
            // turns a null status into "null", which reaches default and keeps the reset state.
            switch ("" + chatHistoryVector.getMsgStatus()) {
                case "2":
                    //uploading
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.VISIBLE);

                    break;
                case "3":
                    //download     
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.download_image));
                    break;
                case "1":

                    //will view
                    customViewHolder.layoutLoading.setVisibility(View.GONE);
                    customViewHolder.progressBar.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);


                    break;
                case "6":
                    //resend  
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.resend_image));

                    break;
                case "4":
                    //viewfile
                    customViewHolder.layoutLoading.setVisibility(View.GONE);
                    customViewHolder.progressBar.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);

                    break;
                case "5":
                    //downloading
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }


            // Sent images are in a ".send/" subfolder of FILENAME_IMAGE, received ones directly in
            // it. The click handlers and reUploadFile build paths with the same rule.
            File file;
            if (chatHistoryVector.getIsInOut().equals("outgoing")) {
                 file = new File(ChatUtils.FILENAME_IMAGE +".send"+"/"+ chatHistoryVector.getImage());


            } else {

                 file = new File(ChatUtils.FILENAME_IMAGE + chatHistoryVector.getImage());

            }


            // When a local file exists, Picasso loads it and fits it to the view. If Picasso
            // fails, or there is no file, the Base64 placeholder stored with the message is
            // decoded instead.
            if (file.exists()) {

                Picasso.with(mContext).load(file).fit().into(customViewHolder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.e("yy4", "yes image loaded");

                    }

                    @Override
                    public void onError() {


                        // Fallback when Picasso cannot read the file. The placeholder is blurred
                        // only while the row is uploading ("2") or downloading ("5"), then passed
                        // to ChatUtils.scaleDownBitmap with 150.
                        byte[] decodedString = Base64.decode(chatHistoryVector.getPlaceHolderImage(), Base64.DEFAULT);
                        Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        if (chatHistoryVector.getMsgStatus().equals("2") || chatHistoryVector.getMsgStatus().equals("5")) {


                            Bitmap blurredBitmap = BlurBuilder.blur(mContext, bitmapImage);
                            customViewHolder.imageView.setImageBitmap(ChatUtils.scaleDownBitmap(blurredBitmap, 150, mContext));

                        } else {

                            customViewHolder.imageView.setImageBitmap(ChatUtils.scaleDownBitmap(bitmapImage, 150, mContext));

                        }
                    }
                });


            } else {
                // No local file yet, as with an incoming image not downloaded: the placeholder is
                // blurred and shown at its decoded size, without scaling.
                byte[] decodedString = Base64.decode(chatHistoryVector.getPlaceHolderImage(), Base64.DEFAULT);
                Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                Bitmap blurredBitmap = BlurBuilder.blur(mContext, bitmapImage);
                customViewHolder.imageView.setImageBitmap(blurredBitmap);
            }


            //OPEN THE FULL IMAGE
            customViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The path is built again at tap time because the file may have been
                    // downloaded after the row was bound.
                    String filepath;
                    File file;
                    if (chatHistoryVector.getIsInOut().equals("incoming")) {
                        filepath = ChatUtils.FILENAME_IMAGE + chatHistoryVector.getImage();
                        file = new File(filepath);

                    } else {
                        filepath = ChatUtils.FILENAME_IMAGE + ".send"+"/" + chatHistoryVector.getImage();
                        file = new File(filepath);
                    }

                    // Only statuses "1" and "4" open the viewer; taps on rows that are uploading,
                    // downloading or waiting to download do nothing here.
                    if (chatHistoryVector.getMsgStatus().equals("4") || chatHistoryVector.getMsgStatus().equals("1")) {

                        bitMapData = chatHistoryVector.getPlaceHolderImage();
                        if (file.exists()) {
                            Intent intent = new Intent(mContext, ViewImageFromChat.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", "" + file.getPath());
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);
                        } else {
                            Toast.makeText(mContext, "No File", Toast.LENGTH_SHORT).show();
                        }

                    }

                }


            });

            // In the image layout this button is visible only for statuses "3" and "6". A sent
            // image is re-uploaded only at "6", and only if its file still exists and a network is
            // available. For a received image, any tap with a network first sets the row to "5" so
            // the spinner shows at once, then starts DownloadService.
            customViewHolder.imageButtonVideoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (chatHistoryVector.getIsInOut().equals("outgoing")) {

                        if (chatHistoryVector.getMsgStatus().equals("6")) {

                            final File file;

                            file = new File(ChatUtils.FILENAME_IMAGE +".send"+"/"+ chatHistoryVector.getImage());

                            if (file.exists()) {
                                if (ChatUtils.isNetworkAvailable(mContext)) {
                                    reUploadFile("image", chatHistoryVector, position);
                                } else {
                                    Toast.makeText(mContext, "No connection", Toast.LENGTH_SHORT).show();

                                }
                            } else {
                                Toast.makeText(mContext, "No File..", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (ChatUtils.isNetworkAvailable(mContext)) {

                            // The row is read back from the database and only its in-list status
                            // changes, so updateRow redraws it with the spinner before the
                            // download starts.
                            DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                            com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatHistoryVector.getId_ofMessage());
                            value.setMsgStatus("5");
                            updateRow(position, value);

                            Intent intentSELECT_AUDIO = new Intent(mContext, DownloadService.class);
                            intentSELECT_AUDIO.putExtra("file", "" + chatHistoryVector.getImage());
                            intentSELECT_AUDIO.putExtra("file_type", "image");
                            // "fileposition" carries the adapter position as text, along with the
                            // message id that identifies the row.
                            intentSELECT_AUDIO.putExtra("fileposition", "" + position);
                            intentSELECT_AUDIO.putExtra("id", "" + chatHistoryVector.getId_ofMessage());
                            intentSELECT_AUDIO.putExtra("from", from);
                            intentSELECT_AUDIO.putExtra("to", to);
                            mContext.startService(intentSELECT_AUDIO);

                        }


                    }
                }
            });


        }

        //*******SET AUDIO******//

        if (chatHistoryVector.getAudio() != null && !chatHistoryVector.getAudio().equals("")) {
            // Audio row: the audio bar is shown inside the main chat box and the media frame is
            // hidden.
            try {
                customViewHolder.messageTxt.setVisibility(View.GONE);
                customViewHolder.imageView.setVisibility(View.GONE);
                customViewHolder.contactAudioLayout.setVisibility(View.GONE);
                customViewHolder.contactImage.setVisibility(View.GONE);
                customViewHolder.contactName.setVisibility(View.GONE);
                customViewHolder.contactNumber.setVisibility(View.GONE);
                customViewHolder.timeText.setVisibility(View.VISIBLE);
                customViewHolder.fragmentFramevideoaudio.setVisibility(View.GONE);
                customViewHolder.layoutMainchatbox.setVisibility(View.VISIBLE);
                customViewHolder.audioLayout.setVisibility(View.VISIBLE);
                customViewHolder.audioIcon.setVisibility(View.GONE);
                customViewHolder.audio_progress_bar.setVisibility(View.GONE);
                customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);
                customViewHolder.messageTimevideo.setText(chatTimeCompare + "");


                // Status "7" is the playing state that onPlayMusic sets, shown with a stop icon.
                // "1" and "4" show play, "3" download, "6" resend, and "2" and "5" the spinner.
                switch ("" + chatHistoryVector.getMsgStatus()) {
                    case "2":
                        //uploading
                        customViewHolder.audio_progress_bar.setVisibility(View.VISIBLE);
                        customViewHolder.audioIcon.setVisibility(View.GONE);
                        break;
                    case "3":
                        //download     
                        customViewHolder.audioIcon.setVisibility(View.VISIBLE);
                        customViewHolder.audio_progress_bar.setVisibility(View.GONE);
                        customViewHolder.audioIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.download_image));

                        break;
                    case "1":

                        //will view
                        customViewHolder.audio_progress_bar.setVisibility(View.GONE);
                        customViewHolder.audioIcon.setVisibility(View.VISIBLE);
                        customViewHolder.audioIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_button));


                        break;
                    case "6":
                        //resend  
                        customViewHolder.audioIcon.setVisibility(View.VISIBLE);
                        customViewHolder.audio_progress_bar.setVisibility(View.GONE);
                        customViewHolder.audioIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.resend_image));
                        break;
                    case "4":
                        //viewfile
                        customViewHolder.audio_progress_bar.setVisibility(View.GONE);
                        customViewHolder.audioIcon.setVisibility(View.VISIBLE);
                        customViewHolder.audioIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_button));

                        break;
                    case "5":
                        //downloading
                        customViewHolder.audio_progress_bar.setVisibility(View.VISIBLE);
                        customViewHolder.audioIcon.setVisibility(View.GONE);
                        break;
                    case "7":
                        customViewHolder.audioIcon.setVisibility(View.VISIBLE);
                        customViewHolder.audio_progress_bar.setVisibility(View.GONE);
                        customViewHolder.audioIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.stop));
                        break;
                    default:

                        break;
                }


                String audioUrl = chatHistoryVector.getAudio();
                String filepath;
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                File file;

                if (chatHistoryVector.getIsInOut().equals("outgoing")) {
                    filepath = ChatUtils.FILENAME_AUDIO + ".send" + "/" + audioUrl;
                    file = new File(filepath);
                } else {
                    if (chatHistoryVector.getMsgStatus().equals("3")) {
                        filepath = audioUrl.substring(audioUrl.indexOf(".com") + 5, audioUrl.indexOf("?"));
                        customViewHolder.audioIcon.setBackgroundResource(R.drawable.add_buddy);
                    } else {
                        filepath = audioUrl;
                    }
                    file = new File(ChatUtils.FILENAME_AUDIO + filepath);
                }

                // The duration is read from the file's metadata and written as minutes and seconds
                // into the contactName view; with no file the text is cleared. For example, 75000
                // ms gives minutes "1" and seconds "15", shown as "01:15". 65000 ms gives seconds
                // "5", which gets its own leading zero: "01:05".
                if (file.exists()) {
                    Log.e("filepath ", "filepath " + filepath);
                    mediaMetadataRetriever.setDataSource(file.getPath());
                    long millSeconds = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    mediaMetadataRetriever.release();

                    String seconds = String.valueOf((millSeconds % 60000) / 1000);
                    String minutes = String.valueOf(millSeconds / 60000);
                    String time = minutes + ":" + seconds;
                    if (seconds.length() == 1) {
                        customViewHolder.contactName.setText("0" + minutes + ":0" + seconds);
                    } else
                        customViewHolder.contactName.setText("0" + minutes + ":" + seconds);

                } else {
                    customViewHolder.contactName.setText("");

                }

                // Acts on the status the row had when it was bound. "6" re-uploads a sent clip or
                // downloads a received one, "7" stops playback, "3" downloads, and "1" and "4"
                // play.
                customViewHolder.audioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vv) {
                        switch ("" + chatHistoryVector.getMsgStatus()) {
                            case "6":
                                //resend audio
                                if (utils.isConnectedToInternet()) {
                                    if (chatHistoryVector.getIsInOut().equals("outgoing")) {
                                        Log.e("yy3", "resend");
                                        reUploadFile("audio", chatHistoryVector, position);
                                    } else {
                                        // A received clip at "6" is shown as "5" (downloading) in
                                        // the list before DownloadService starts, so the spinner
                                        // appears at once.
                                        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                                        com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatHistoryVector.getId_ofMessage());
                                        value.setMsgStatus("5");
                                        updateRow(position, value);

                                        Intent intentSELECT_AUDIO = new Intent(mContext, DownloadService.class);
                                        intentSELECT_AUDIO.putExtra("file", "" + chatHistoryVector.getAudio());
                                        intentSELECT_AUDIO.putExtra("file_type", "audio");
                                        intentSELECT_AUDIO.putExtra("fileposition", "" + position);
                                        intentSELECT_AUDIO.putExtra("id", "" + chatHistoryVector.getId_ofMessage());
                                        intentSELECT_AUDIO.putExtra("from", from);
                                        intentSELECT_AUDIO.putExtra("to", to);
                                        mContext.startService(intentSELECT_AUDIO);
                                    }
                                } else
                                    Toast.makeText(mContext, "NO CONNECTION", Toast.LENGTH_SHORT).show();

                                break;

                            // Stops and releases the shared player, clears the playing position,
                            // and puts back the row as read from the database, replacing the
                            // in-list copy that onPlayMusic marked "7".
                            case "7":
                                // stop audio

                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;

                                }

                                currentPlayingPosition = -1;
                                DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                                com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatHistoryVector.getId_ofMessage());
                                updateRow(position, value);
                                break;
                            case "3":
                                //download audio
                                if (ChatUtils.isNetworkAvailable(mContext)) {
                                    // Unlike the resend path, this download does not change the
                                    // row to "5" first; the row keeps its download icon until
                                    // something else refreshes it.
                                    Log.e("yy3", "chatHistoryVector.getAudio() " + chatHistoryVector.getAudio());
                                    Intent intentSELECT_AUDIO = new Intent(mContext, DownloadService.class);
                                    intentSELECT_AUDIO.putExtra("file", "" + chatHistoryVector.getAudio());
                                    intentSELECT_AUDIO.putExtra("file_type", "audio");
                                    intentSELECT_AUDIO.putExtra("fileposition", "" + position);
                                    intentSELECT_AUDIO.putExtra("id", "" + chatHistoryVector.getId_ofMessage());
                                    intentSELECT_AUDIO.putExtra("from", from);
                                    intentSELECT_AUDIO.putExtra("to", to);
                                    mContext.startService(intentSELECT_AUDIO);


                                } else {
                                    Toast.makeText(mContext, "NO CONNECTION", Toast.LENGTH_SHORT).show();
                                }

                                break;
                            // Both "4" and "1" go through playAudioFile, which decides between
                            // start, stop and switching to another row.
                            case "4":
                                //     play

                                playAudioFile(customViewHolder, chatHistoryVector, position);
                                break;
                            case "1":
                                //     play  
                                playAudioFile(customViewHolder, chatHistoryVector, position);
                                break;
                        }
                    }
                });
            } catch (IllegalArgumentException | java.io.IOException e) {
                e.printStackTrace();
            }
        }


        //*******SET LOCATION SHARED IMAGE******//

        if (chatHistoryVector.getLocationSharedImageData() != null && !chatHistoryVector.getLocationSharedImageData().equals("")) {

            // Location snapshot: the Base64 image data is decoded and shown at its decoded size in
            // the media frame.
            customViewHolder.messageTxt.setVisibility(View.GONE);
            customViewHolder.imageView.setVisibility(View.VISIBLE);
            customViewHolder.contactAudioLayout.setVisibility(View.GONE);
            customViewHolder.contactImage.setVisibility(View.GONE);
            customViewHolder.contactName.setVisibility(View.GONE);
            customViewHolder.contactNumber.setVisibility(View.GONE);
            customViewHolder.timeText.setVisibility(View.VISIBLE);
            customViewHolder.fragmentFramevideoaudio.setVisibility(View.VISIBLE);
            customViewHolder.layoutMainchatbox.setVisibility(View.GONE);
            customViewHolder.audioLayout.setVisibility(View.GONE);
            customViewHolder.audioIcon.setVisibility(View.GONE);
            customViewHolder.audio_progress_bar.setVisibility(View.GONE);
            customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);
            customViewHolder.layoutLoading.setVisibility(View.GONE);
            customViewHolder.progressBar.setVisibility(View.GONE);
            customViewHolder.messageTimevideo.setText(chatTimeCompare + "");

            byte[] decodedString = Base64.decode(chatHistoryVector.getLocationSharedImageData(), Base64.DEFAULT);
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            customViewHolder.imageView.setImageBitmap(bitmapImage);

            customViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the map only when the shared latitude is not the text "0.0". The
                    // coordinates are parsed with Double.valueOf, which throws on non-numeric
                    // text, then stored both in the static ConnectMEPlus fields and as string
                    // extras for LocationActivity.
                    if (!chatHistoryVector.getLocationSharedLatitude().equals("0.0") && !chatHistoryVector.getLocationSharedLatitude().equals("0.0")) {

                        ConnectMEPlus.latitude = Double.valueOf(chatHistoryVector.getLocationSharedLatitude());
                        ConnectMEPlus.longitude = Double.valueOf(chatHistoryVector.getLocationSharedLongitude());

                        Intent intentSELECT = new Intent(mContext, LocationActivity.class);
                        Log.e("Location", "location >>" + chatHistoryVector.getLocationSharedLatitude() + " " + chatHistoryVector.getLocationSharedLongitude());
                        intentSELECT.putExtra("latitude", "" + Double.valueOf(chatHistoryVector.getLocationSharedLatitude()));
                        intentSELECT.putExtra("longitude", "" + Double.valueOf(chatHistoryVector.getLocationSharedLongitude()));
                        ConnectMEPlus.latitude = Double.valueOf(chatHistoryVector.getLocationSharedLatitude());
                        ConnectMEPlus.longitude = Double.valueOf(chatHistoryVector.getLocationSharedLongitude());
                        mContext.startActivity(intentSELECT);

                    }
                }
            });

        }


        //*******SET VIDEO******//
        if (chatHistoryVector.getVideoUrl() != null && !chatHistoryVector.getVideoUrl().equals("")) {

            // Video row: the media frame is shown with the play button visible by default; the
            // status switch below then adjusts the overlay.
            customViewHolder.messageTxt.setVisibility(View.GONE);
            customViewHolder.imageView.setVisibility(View.VISIBLE);
            customViewHolder.contactAudioLayout.setVisibility(View.GONE);
            customViewHolder.contactImage.setVisibility(View.GONE);
            customViewHolder.contactName.setVisibility(View.GONE);
            customViewHolder.contactNumber.setVisibility(View.GONE);
            customViewHolder.timeText.setVisibility(View.VISIBLE);
            customViewHolder.fragmentFramevideoaudio.setVisibility(View.VISIBLE);
            customViewHolder.layoutMainchatbox.setVisibility(View.GONE);
            customViewHolder.audioLayout.setVisibility(View.GONE);
            customViewHolder.audioIcon.setVisibility(View.GONE);
            customViewHolder.audio_progress_bar.setVisibility(View.GONE);
            customViewHolder.imageButtonVideoPlay.setVisibility(View.VISIBLE);
            customViewHolder.messageTimevideo.setText(chatTimeCompare + "");


            String videoUrl = chatHistoryVector.getVideoUrl();
            String filepath;
            File file;

            // Same path rule as audio, except that an incoming video still at "3" gets its local
            // name from ChatUtils.getFileNameFromUrl.
            if (chatHistoryVector.getIsInOut().equals("outgoing")) {
                filepath = ChatUtils.FILENAME_VIDEO + ".send" + "/" + videoUrl;
                file = new File(filepath);
            } else {
                if (chatHistoryVector.getMsgStatus().equals("3")) {
                    filepath = ChatUtils.getFileNameFromUrl(videoUrl);
                    customViewHolder.contactImage.setBackgroundResource(R.drawable.add_buddy);

                } else {
                    filepath = videoUrl;
                }
                file = new File(ChatUtils.FILENAME_VIDEO + filepath);

            }


            // Unlike images, "1" and "4" keep the overlay and show a play button, because a tap
            // hands the file to an external player.
            switch ("" + chatHistoryVector.getMsgStatus()) {
                case "2":
                    //uploading
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);

                    break;
                case "3":
                    //download             
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.download_image));
                    break;
                case "1":
                    //will view  
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_button));

                    break;
                case "6":
                    //resend   
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.resend_image));

                    break;
                case "4":
                    //viewfile  
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setImageDrawable(mContext.getResources().getDrawable(R.drawable.play_button));

                    break;
                case "5":
                    //downloading   
                    customViewHolder.layoutLoading.setVisibility(View.VISIBLE);
                    customViewHolder.progressBar.setVisibility(View.VISIBLE);
                    customViewHolder.imageButtonVideoPlay.setVisibility(View.GONE);
                    customViewHolder.imageButtonVideoPlay.setTag(5);

                    break;
                default:

                    break;
            }


            final String filepathfinal = filepath;

            // Decodes the stored Base64 frame, and blurs it in the else branch. Any exception from
            // decoding or blurring is swallowed and leaves the bitmap the view already had.
            Bitmap bitmapImage;
            try {
                if (file.exists() && chatHistoryVector.getMsgStatus().equals("1") || chatHistoryVector.getMsgStatus().equals("4")) {
                    byte[] decodedString = Base64.decode(chatHistoryVector.getVideoPlaceholder(), Base64.DEFAULT);
                    bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                } else {
                    byte[] decodedString = Base64.decode(chatHistoryVector.getVideoPlaceholder(), Base64.DEFAULT);
                    bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    bitmapImage = BlurBuilder.blur(mContext, bitmapImage);
                }


                customViewHolder.imageView.setImageBitmap(bitmapImage);
            } catch (Exception e) {
            }


            // The path is resolved again through finalVideoFile at tap time. An existing file
            // opens in an external player unless the row is at "6". Otherwise a received video at
            // "3" is marked "5" and downloaded, and a sent one at "6" is re-uploaded.
            customViewHolder.imageButtonVideoPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    File file = new File("" + finalVideoFile(chatHistoryVector));
                    Log.e("qq8", " file " + file.getPath());

                    if (file.exists() && !chatHistoryVector.getMsgStatus().equals("6")) {
                        Log.e("qq8", " filepathfinal yep" + filepathfinal);
                        Log.e("qq8", " filepathfinal  " + file.getPath());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                        mContext.startActivity(intent);
                    } else {
                        // A received video is downloaded only at status "3"; at other statuses
                        // with no file, a tap does nothing.
                        if (chatHistoryVector.getIsInOut().equals("incoming") && chatHistoryVector.getMsgStatus().equals("3")) {
                            if (ChatUtils.isNetworkAvailable(mContext)) {
                                DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                                com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatHistoryVector.getId_ofMessage());
                                value.setMsgStatus("5");
                                updateRow(position, value);

                                Intent intentSELECT = new Intent(mContext, DownloadService.class);
                                intentSELECT.putExtra("file", "" + chatHistoryVector.getVideoUrl());
                                intentSELECT.putExtra("file_type", "video");
                                intentSELECT.putExtra("fileposition", "" + position);
                                intentSELECT.putExtra("id", "" + chatHistoryVector.getId_ofMessage());
                                intentSELECT.putExtra("from", from);
                                intentSELECT.putExtra("to", to);
                                mContext.startService(intentSELECT);

                            } else {
                                Toast.makeText(mContext, "NO CONNECTION", Toast.LENGTH_SHORT).show();
                            }
                        } else if (chatHistoryVector.getIsInOut().equals("outgoing") && chatHistoryVector.getMsgStatus().equals("6")) {
                            reUploadFile("video", chatHistoryVector, position);
                        }
                    }

                }
            });


        }

    }


    @Override
    public int getItemCount() {

        return (null != chatValueHolderList ? chatValueHolderList.size() : 0);
    }

    /**
     * chatDate is parsed with Long.valueOf as epoch milliseconds, so a null or non-numeric date
     * throws NumberFormatException while binding.
     */
    public String getChatTime(com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector) {
        String chatTime = ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(chatHistoryVector.getChatDate()), "dd-MM-yyyy        hh:mm aa");
        return chatTime;
    }

    /**
     * View holder for chat history row item
     */
    public class CustomViewHolderNew extends RecyclerView.ViewHolder {
        /**
         * Views of one bubble, looked up once in the constructor. Both layouts must define every
         * id, because findViewById returns null for a missing one and onBindViewHolder uses them
         * all.
         */
        TextView messageTxt, contactName, contactNumber, timeText, messageTimevideo;
        ImageView indicatorReceived, indicatorReceivedvideo, indicatorLocation, indicatorLocationvideo;
        RelativeLayout contactAudioLayout, layoutLoading;
        ImageButton contactImage, audioIcon, imageButtonVideoPlay;

        RelativeLayout message_box;
        FrameLayout fragmentFramevideoaudio;
        RelativeLayout audioLayout;
        ImageView imageView;
        LinearLayout layoutMainchatbox;
        ProgressBar progressBar;
        ProgressBar audio_progress_bar;


        public CustomViewHolderNew(final View view) {
            super(view);
            // A long press marks the row selected, redraws it, and opens the copy/delete action
            // mode tied to the message body view.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // message_body is the text view. onSetMenuItems casts it to TextView to take
                    // its text, and checks its visibility to decide whether Copy is offered.
                    View itemView = view.findViewById(R.id.message_body);
                    setSelected(getPosition());

                    notifyItemChanged(getPosition());

                    onSetMenuItems(itemView, getPosition());

                    return true;
                }
            });
            messageTxt = (TextView) view.findViewById(R.id.message_body);
            imageView = (ImageView) view.findViewById(R.id.message_image);
            contactAudioLayout = (RelativeLayout) view.findViewById(R.id.audio_contact_layout);
            contactImage = (ImageButton) view.findViewById(R.id.contact_icon);
            contactName = (TextView) view.findViewById(R.id.contact_name);
            contactNumber = (TextView) view.findViewById(R.id.contact_number);
            timeText = (TextView) view.findViewById(R.id.message_time);
            fragmentFramevideoaudio = (FrameLayout) view.findViewById(R.id.fragment_framevideoaudio);
            messageTimevideo = (TextView) view.findViewById(R.id.message_timevideo);
            layoutMainchatbox = (LinearLayout) view.findViewById(R.id.layout_mainchatbox);
            audioLayout = (RelativeLayout) view.findViewById(R.id.audio_layout);
            audioIcon = (ImageButton) view.findViewById(R.id.audio_icon);
            imageButtonVideoPlay = (ImageButton) view.findViewById(R.id.imageButton_VideoPlay);
            layoutLoading = (RelativeLayout) view.findViewById(R.id.layout_loading);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            indicatorLocationvideo = (ImageView) view.findViewById(R.id.indicator_locationvideo);
            indicatorLocation = (ImageView) view.findViewById(R.id.indicator_location);
            audio_progress_bar = (ProgressBar) view.findViewById(R.id.audio_progress_bar);
            message_box = (RelativeLayout) view.findViewById(R.id.relativelayout_main);
            indicatorReceivedvideo = (ImageView) view.findViewById(R.id.indicator_receivedvideo);
            indicatorReceived = (ImageView) view.findViewById(R.id.indicator_received);
        }
    }

    /**
     * Acts only while the shared player is playing: it stops it and redraws every row. The player
     * stays allocated and currentPlayingPosition keeps its value.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            notifyDataSetChanged();
        }
    }

    private void initializeMediaPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    private void onLocationView(String latitude, String longitude) {
        Intent locIntent = new Intent(mContext, LocationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", Double.valueOf(latitude));
        bundle.putDouble("longitude", Double.valueOf(longitude));
        locIntent.putExtras(bundle);
        mContext.startActivity(locIntent);
    }

    /**
     * Sets up Universal Image Loader with a disc cache in a hidden folder on external storage,
     * exact scaling, RGB_565 bitmaps and a weak-reference memory cache. Any exception, such as
     * storage being unavailable, is swallowed so that adapter construction continues.
     */
    private void initImageLoader() {

        try {

            String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.connecttemp_tmp";
            new File(CACHE_DIR).mkdirs();

            File cacheDir = StorageUtils.getOwnCacheDirectory(mContext, CACHE_DIR);

            // RGB_565 stores two bytes per pixel instead of the four used by ARGB_8888 and has no
            // alpha channel.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(mContext)

                    .defaultDisplayImageOptions(defaultOptions).discCache(new UnlimitedDiscCache(cacheDir))
                    .memoryCache(new WeakMemoryCache());

            ImageLoaderConfiguration config = builder.build();

            imageLoader = ImageLoader.getInstance();
            // ImageLoader.getInstance returns a process-wide singleton, so this configuration
            // applies to the whole app.
            imageLoader.init(config);

        } catch (Exception e) {
        }
    }

    /**
     * Replaces the record at the position, then notifies it as changed with the record as payload,
     * followed by notifyDataSetChanged, which rebinds every visible row. The position must be a
     * valid index, because List.set throws otherwise.
     */
    public void updateRow(int position, com.app.connectme.modelclasses.ChatValueHolder value) {
        chatValueHolderList.set(position, value);
        notifyItemChanged(position, value);
        notifyDataSetChanged();
    }

    /**
     * currentPlayingPosition is -1 when nothing plays. Tapping the playing row stops it and
     * restores its stored state. Tapping another row stops the current one, restores that row,
     * then starts the new one.
     */
    private void playAudioFile(CustomViewHolderNew customViewHolder, com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector, int position) {


        if (currentPlayingPosition != -1) {


            //SAME ROW TAPPED AGAIN: STOP PLAYBACK
            if (currentPlayingPosition == position) {

                // The player is released and set to null only if it was playing; the row is
                // restored either way.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;

                }
                currentPlayingPosition = -1;
                DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatHistoryVector.getId_ofMessage());
                updateRow(position, value);


            } else {

                //STOP CURRENT AND PLAY INTENT POSITION
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;

                }

                // The previously playing row is read back from the database and put back, so its
                // stop icon gives way to its stored state before the new clip starts.
                DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatValueHolderList.get(currentPlayingPosition).getId_ofMessage());
                updateRow(currentPlayingPosition, value);
                // onPlayMusic marks the tapped row "7" and makes it the current playing position.
                onPlayMusic(customViewHolder, chatHistoryVector, position);
            }

        } else {
            onPlayMusic(customViewHolder, chatHistoryVector, position);
        }


    }

    /**
     * Builds the clip path with the same rules as onBindViewHolder, then plays it with a blocking
     * prepare on the calling thread. When the file is missing, nothing happens and the row keeps
     * its current state.
     */
    private void onPlayMusic(final CustomViewHolderNew customViewHolder, final com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector, final int position) {

        String audioUrl = chatHistoryVector.getAudio();
        String filepath;
        File file;

        if (chatHistoryVector.getIsInOut().equals("outgoing")) {
            filepath = ChatUtils.FILENAME_AUDIO + ".send" + "/" + audioUrl;
            file = new File(filepath);
        } else {
            if (chatHistoryVector.getMsgStatus().equals("3")) {
                filepath = audioUrl.substring(audioUrl.indexOf(".com") + 5, audioUrl.indexOf("?"));
                customViewHolder.audioIcon.setBackgroundResource(R.drawable.add_buddy);
            } else {
                filepath = audioUrl;
            }
            filepath = ChatUtils.FILENAME_AUDIO + filepath;
            file = new File(filepath);
        }
        // The shared player is null after any stop or completion, so a new one is made here before
        // use.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();


        if (file.exists()) {

            try {
                // The row is marked "7" before playback starts, so the next tap on it reaches the
                // stop case.
                DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatHistoryVector.getId_ofMessage());
                value.setMsgStatus("7");
                updateRow(position, value);

                currentPlayingPosition = position;
                // reset returns a reused player to the idle state, which setDataSource requires.
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(filepath);
                mediaPlayer.prepare();
                mediaPlayer.start();

                // When the clip ends on its own, the player is released and cleared, the playing
                // position goes back to -1, and the row is read back from the database and
                // redrawn.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        currentPlayingPosition = -1;
                        mediaPlayer.release();
                        mediaPlayer = null;

                        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                        com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatHistoryVector.getId_ofMessage());
                        updateRow(position, value);
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Returns the path the video button opens. Sent videos use the ".send/" folder. Received ones
     * use FILENAME_VIDEO plus the stored name, except at status "3", where it returns the bare
     * name from ChatUtils.getFileNameFromUrl with no folder in front.
     */
    private String finalVideoFile(com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector) {
        String videoUrl = chatHistoryVector.getVideoUrl();
        String filepath;
        if (chatHistoryVector.getIsInOut().equals("outgoing")) {
            filepath = ChatUtils.FILENAME_VIDEO + ".send" + "/" + videoUrl;

        } else {
            if (chatHistoryVector.getMsgStatus().equals("3")) {
                filepath = ChatUtils.getFileNameFromUrl(videoUrl);

            } else {
                filepath = ChatUtils.FILENAME_VIDEO + videoUrl;
            }
        }
        return filepath;
    }

    /**
     * fileType selects the ".send/" path and the placeholder sent with the re-upload. Audio has no
     * placeholder. An unknown type gives an empty path, which leads to the "No File" toast. The
     * row is marked "2" (uploading) before the service starts.
     */
    private void reUploadFile(String fileType, com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector, int position) {
        File file;
        String path = "";
        String placeholderImage = "";
        switch (fileType) {
            case "image":
                path = ChatUtils.FILENAME_IMAGE + ".send" + "/" + chatHistoryVector.getImage();
                placeholderImage = chatHistoryVector.getPlaceHolderImage();
                break;
            case "audio":
                path = ChatUtils.FILENAME_AUDIO + ".send" + "/" + chatHistoryVector.getAudio();
                placeholderImage = "";
                break;
            case "video":
                path = ChatUtils.FILENAME_VIDEO + ".send" + "/" + chatHistoryVector.getVideoUrl();
                placeholderImage = chatHistoryVector.getVideoPlaceholder();
                break;
            default:
                break;
        }

        file = new File(path);

        // The row is marked "2" only after the file check passes, so a missing file leaves the
        // resend button showing.
        if (file.exists()) {
            DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
            com.app.connectme.modelclasses.ChatValueHolder value = dbManager.getChatHistoryRow(dbManager, chatHistoryVector.getId_ofMessage());
            value.setMsgStatus("2");
            updateRow(position, value);
            Intent reuploadIntent = new Intent(mContext, ReuploadService.class);
            reuploadIntent.putExtra("file", path);
            reuploadIntent.putExtra("from", from);
            reuploadIntent.putExtra("to", to);
            reuploadIntent.putExtra(ReuploadService.FILE_idOfMessage, chatHistoryVector.getId_ofMessage());
            // FILE_MEMORY carries the adapter position as text, and FILE_BITMAPDATA the
            // placeholder picked by the switch above.
            reuploadIntent.putExtra(ReuploadService.FILE_MEMORY, "" + position);
            reuploadIntent.putExtra(ReuploadService.FILE_BITMAPDATA, placeholderImage);
            reuploadIntent.putExtra(ReuploadService.FILE_TYPE, fileType);
            mContext.startService(reuploadIntent);
        } else {
            Toast.makeText(mContext, "No File", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Asks for confirmation before deleting. Yes deletes the message from the database by matching
     * its text, sender, recipient, date and time, removes it from the list, and ends the action
     * mode. No, or dismissing the dialog, clears the highlight and ends the mode.
     */
    private void clearChatRow(final com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector, final int position) {
        new AlertDialog.Builder(mContext)
                .setTitle("Delete entry")
                .setMessage("Are you sure you want to delete this entry?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                        DatabaseManager.deleteChat(dbManager, chatHistoryVector.getChatText(), chatHistoryVector.getChatFrom(), chatHistoryVector.getChatTo(), chatHistoryVector.getChatDate(), chatHistoryVector.getChatTime());
                        remove(chatHistoryVector);
                        // Ending the mode triggers onDestroyActionMode, which calls cancelSelected
                        // on the same index. After the removal that index holds the next row, or
                        // lies past the end, where cancelSelected's catch absorbs the exception.
                        actionMode.finish();

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        cancelSelected(position);
                        actionMode.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelSelected(position);
                        actionMode.finish();
                    }
                })
                .show();


    }

    /**
     * Marks the record at pos selected and redraws every row. An invalid pos throws inside the try
     * and is only logged.
     */
    public void setSelected(int pos) {
        try {
            chatValueHolderList.get(pos).setSelected(true);

            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Clears the selected flag at pos and redraws every row; like setSelected, it logs an
     * out-of-range pos instead of throwing.
     */
    public void cancelSelected(int pos) {
        try {
            chatValueHolderList.get(pos).setSelected(false);

            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Before Honeycomb (API 11), the older android.text.ClipboardManager with setText is used;
     * newer versions store a ClipData labelled "Copied Text" as the primary clip. The service is
     * always fetched from mContext.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setClipboard(Context context, String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Starts a contextual action mode with chat_activity_menu. The text to copy is captured once,
     * when the mode starts. Copy is shown only while the body text view is visible, so image,
     * audio, video, snapshot and contact rows offer delete alone. However the mode closes,
     * onDestroyActionMode clears the row's selection.
     */
    private void onSetMenuItems(final View view, final int selectedPosition) {

        TextView textView = (TextView) view;
        final String text = textView.getText().toString();

        // Needs mContext to be an Activity. The returned mode is stored so that the delete dialog
        // and the copy action can finish it.
        actionMode = ((Activity) mContext).startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

                actionMode.setTitle("Selected");
                actionMode.getMenuInflater().inflate(R.menu.chat_activity_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

                MenuItem item = menu.findItem(R.id.chat_copy);
                if (view.getVisibility() == View.VISIBLE) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
                boolean result = true;
                switch (menuItem.getItemId()) {
                    case R.id.chat_delete:
                        // Delete does not end the mode here; clearChatRow ends it when the dialog
                        // is answered or dismissed.
                        deleteData(selectedPosition);
                        break;
                    case R.id.chat_copy:
                        Toast.makeText(mContext, "copy", Toast.LENGTH_SHORT).show();

                        setClipboard(mContext, "" + text);
                        // This finishes the outer actionMode field, the mode this callback belongs
                        // to, not the parameter mode.
                        actionMode.finish();
                        break;
                    default:
                        // Returning false for other items tells the framework this callback did
                        // not handle the click.
                        result = false;
                        break;
                }
                return result;
            }


            @Override
            public void onDestroyActionMode(ActionMode mode) {
                cancelSelected(selectedPosition);
            }
        });
    }

    /**
     * Takes the record now at the index and hands it, with the index, to the confirmation dialog.
     */
    private void deleteData(int selected_position) {

        final com.app.connectme.modelclasses.ChatValueHolder chatHistoryVector = chatValueHolderList.get(selected_position);
        clearChatRow(chatHistoryVector, selected_position);

    }

}
