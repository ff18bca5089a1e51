package com.talrevan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TalrevanActivity extends TabActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
    private static String TAG = "Talrevan Client";
    static final int SIGNIN_ACTIVITY = 101;
    private static final int CHOOSE_PICTURE_FROM_GALLERY = 102;
    private static final int TAKE_PICTURE = 103;
    private static final int CONTACT_PICK = 104;
    public static final int CARAMA_PERMISSIONS_REQUEST = 1;
    public static final int READ_CONTACTS_PERMISSIONS_REQUEST = 2;
    public static final int RECORD_AUDIO_PERMISSIONS_REQUEST = 3;

    private TabHost m_tabHost;
    private RadioGroup m_radioGroup;
    private TextView mTitle;
    private static TalrevanActivity instance;
    private String phoneNumber;
    private String displayName;
    static final TalrevanActivity instance() { return instance; }
    private boolean mActivityIsActive = false;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        boolean bExtendedTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.talrevan_activity);
        if(bExtendedTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.talrevan_titlebar);
        }

        UtilHelper.setOrientation(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        mActivityIsActive = false;

        mTitle = (TextView)findViewById(R.id.title);

        if (TalrevanService.instance() == null) {
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1)
                startForegroundService(new Intent(Intent.ACTION_MAIN).setClass(TalrevanActivity.this, TalrevanService.class));
            else
                startService(new Intent(Intent.ACTION_MAIN).setClass(TalrevanActivity.this, TalrevanService.class));
        }
    }

    public void SetTabNewMessage(int dwTabId, String strValue) {
        TextView tv = (TextView)findViewById(dwTabId);
        if(strValue == null || strValue.length() == 0) {
            tv.setVisibility(View.INVISIBLE);
            return;
        }
        tv.setVisibility(View.VISIBLE);
        tv.setText(strValue);
    }
    public void UpdateTabNewMessage() {
        if(TalrevanClient.instance() == null) return;
        String[] result_columns = new String[] {"COUNT(*)"};
        Cursor cursor;

        //Update chat counts
        //----------------------------------------------------------
        int chatCounts = 0;
        String where_clause = "Username=? AND IsNewEvent<>0";
        String[] where_args = new String[] {String.valueOf(TalrevanClient.instance().GetUsername())};
        cursor = TalrevanClient.instance().database.query(false, "ChatHistory", result_columns, where_clause,
                where_args, null, null, null, null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            if(cursor.getInt(0)>0){
                SetTabNewMessage(R.id.chatlist_new_message , cursor.getString(0));
                chatCounts+=cursor.getInt(0);
            }
            else{
                SetTabNewMessage(R.id.chatlist_new_message , null);
            }
        }
        cursor.close();

        //Update call counts
        //-----------------------------------------------------------
        cursor = TalrevanClient.instance().database.query(false, "CallHistory", result_columns,
                where_clause, where_args, null, null, null, null);
        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                SetTabNewMessage(R.id.history_new_message,cursor.getString(0));
                chatCounts += cursor.getInt(0);
            } else
                SetTabNewMessage(R.id.history_new_message, null);
        }
        cursor.close();

        //Update contacts counts
        //--------------------------------------------------------------
        cursor = TalrevanClient.instance().database.query(false, "ContactRequests",
                result_columns, "Username=?",
                where_args, null, null, null, null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            if(cursor.getInt(0)>0){
                SetTabNewMessage(R.id.contacts_new_message,cursor.getString(0));
                chatCounts+=cursor.getInt(0);
            }
            else
                SetTabNewMessage(R.id.contacts_new_message, null);
        }
        cursor.close();

        //Update current title bar counts
        if(m_radioGroup != null)
        SetupTitleBarButtons(m_radioGroup.getCheckedRadioButtonId());

        //Update low credit counts
        //--------------------------------------------------------------
        if((TalrevanService.instance()).IsLowCredit()) {
            SetTabNewMessage(R.id.myinfo_new_message , "1");
            chatCounts+=1;
        }else {
            SetTabNewMessage(R.id.myinfo_new_message , null);
        }
        TalrevanService.instance().SetNewMessageCount(chatCounts);
    }

    private File getTempFile(Context context){
        final File path = Environment.getExternalStorageDirectory();
        if(!path.exists()){
            path.mkdir();
        }
        return new File(path, "temp.jpg");
    }

    public static Bitmap rotate(Bitmap src, int degree) {
        // create new matrix object
        int w = src.getWidth(); // 원본 이미지 너비
        int h = src.getHeight();// 원본 이미지 높이
        Matrix matrix = new Matrix();

        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
    }

    public void ChangeAvatar(int source){
        switch (source) {
            case 1:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");

                startActivityForResult(intent, CHOOSE_PICTURE_FROM_GALLERY);
                break;
            case 2:
                RequestCamera();
                break;
        }
    }

    public void RequestCamera(){
        if (ActivityCompat.checkSelfPermission(instance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(instance(), new String[]{Manifest.permission.CAMERA}, CARAMA_PERMISSIONS_REQUEST);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, TAKE_PICTURE);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode){
            case CARAMA_PERMISSIONS_REQUEST:
            {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, TAKE_PICTURE);
                    }
                } else {
                    Toast.makeText(this, "You denied Camera permission request.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case READ_CONTACTS_PERMISSIONS_REQUEST:
            {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DialerActivity.instance().ContactPick();
                } else {
                    Toast.makeText(this, "You denied Contacts read permission", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case RECORD_AUDIO_PERMISSIONS_REQUEST:
            {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && TalrevanClient.instance().TryInitPhoneClient()) {
                    TalrevanClient.instance().DialNumber(this.phoneNumber, this.displayName);
                } else {
                    new AlertDialog.Builder(TalrevanActivity.instance())
                            .setTitle("Call error")
                            .setMessage("Audio call is not available because Talrevan can't access microphone. Please check Settings -> Apps to enable Talrevan App's microphone access permission.")
                            .show();
                }
                break;
            }
        }
    }

    public void checkPermissionAndCallNumber(String number, final String displayName) {
        this.phoneNumber = number;
        this.displayName = displayName;
        new AlertDialog.Builder(this)
                .setTitle("Audio Call")
                .setMessage("Talrevan need to use microphone to make calls.")
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(TalrevanActivity.instance(), new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_PERMISSIONS_REQUEST);

                    }
        }).show();
    }

    private Bitmap decodeUri(Uri selectedImage) throws IOException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(in, null, o);
        in.close();

        // The new size we want to scale to
        final int REQUIRED_SIZE = 96;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE && height_tmp / 2 < REQUIRED_SIZE)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        in = getContentResolver().openInputStream(selectedImage);
        Bitmap sampled = BitmapFactory.decodeStream(in, null, o2);
        in.close();

        // Scale so the image fits into REQUIRED_SIZE x REQUIRED_SIZE
        int w = sampled.getWidth();
        int h = sampled.getHeight();
        Matrix matrix = new Matrix();
        float ratio = Math.min((float) REQUIRED_SIZE / w, (float) REQUIRED_SIZE / h);
        matrix.postScale(ratio, ratio);
        Bitmap scaled = Bitmap.createBitmap(sampled, 0, 0, w, h, matrix, false);
        sampled.recycle();
        return scaled;
    }

    private String retrieveContactName(String contactId) {
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
                "_id = ?", new String[] {contactId}, null);
        String name = "";
        if (cursor.moveToFirst())
            name = cursor.getString(cursor.getColumnIndex("display_name"));
        cursor.close();
        return name;
    }

private void fillTabHost()
{
    m_tabHost = getTabHost();
    if(m_tabHost.getTabWidget().getTabCount() > 0)
    {
       return;
    }

    TabHost.TabSpec contactSpec, chatsSpec, dialerSpec,activeCallSpec, myInfoSpec, historySpec;
    Intent intent;

    intent = new Intent(this, ContactsActivity.class);
    contactSpec = m_tabHost.newTabSpec("contact");
    contactSpec.setIndicator("contact");
    contactSpec.setContent(intent);
    m_tabHost.addTab(contactSpec);

    intent = new Intent(this, ChatListActivity.class);
    chatsSpec = m_tabHost.newTabSpec("chats");
    chatsSpec.setIndicator("chats");
    chatsSpec.setContent(intent);
    m_tabHost.addTab(chatsSpec);

    intent = new Intent(this, DialerActivity.class).setData(this.getIntent().getData());
    dialerSpec = m_tabHost.newTabSpec("dialer");
    dialerSpec.setIndicator("dialer");
    dialerSpec.setContent(intent);
    m_tabHost.addTab(dialerSpec);

    intent = new Intent(this, ActiveCallActivity.class).setData(this.getIntent().getData());
    activeCallSpec = m_tabHost.newTabSpec("activecall");
    activeCallSpec.setIndicator("activecall");
    activeCallSpec.setContent(intent);
    m_tabHost.addTab(activeCallSpec);

    intent = new Intent(this, HistoryActivity.class);
    historySpec = m_tabHost.newTabSpec("history");
    historySpec.setIndicator("history");
    historySpec.setContent(intent);
    m_tabHost.addTab(historySpec);


    intent = new Intent(this, MyInfoActivity.class);
    myInfoSpec = m_tabHost.newTabSpec("myinfo");
    myInfoSpec.setIndicator("myinfo");
    myInfoSpec.setContent(intent);
    m_tabHost.addTab(myInfoSpec);

    m_radioGroup = (RadioGroup)this.findViewById(R.id.main_radiogroup);
    m_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton rb = (RadioButton)findViewById(group.getCheckedRadioButtonId());
        mTitle.setText(rb.getText());
    SetupTitleBarButtons(checkedId);
        switch (checkedId) {
            case R.id.main_tab_activecall:
                m_tabHost.setCurrentTabByTag("activecall");
                break;
            case R.id.main_tab_contact:
                m_tabHost.setCurrentTabByTag("contact");
                break;
            case R.id.main_tab_chatlist:
                m_tabHost.setCurrentTabByTag("chats");
                break;
            case R.id.main_tab_dialer:
                m_tabHost.setCurrentTabByTag("dialer");
                break;
            case R.id.main_tab_history:
                m_tabHost.setCurrentTabByTag("history");
                break;
            case R.id.main_tab_myinfo:
                m_tabHost.setCurrentTabByTag("myinfo");
                break;
        default:
            break;
    }
    }
    });
}

    public void SetupTitleBarButtons(int resourceId){
        final Button backBtn = (Button)findViewById(R.id.back);
        final Button actionBtn = (Button)findViewById(R.id.action);
        View leftBtn = findViewById(R.id.left_button);
        backBtn.setVisibility(View.GONE);

        switch (resourceId) {
            case R.id.main_tab_activecall:
                m_tabHost.setCurrentTabByTag("activecall");
                actionBtn.setVisibility(View.GONE);
                leftBtn.setVisibility(View.GONE);
                break;
            case R.id.main_tab_contact:
                m_tabHost.setCurrentTabByTag("contact");
                actionBtn.setVisibility(View.VISIBLE);
                actionBtn.setText("");
                Drawable addContactBtnImg = getResources().getDrawable(R.drawable.title_btn_add_contact_normal);
                addContactBtnImg.setBounds(0, 0, addContactBtnImg.getIntrinsicWidth(), addContactBtnImg.getIntrinsicHeight());
                actionBtn.setCompoundDrawables(addContactBtnImg, null, null, null);
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder addContactDlg = new AlertDialog.Builder(instance());
                        addContactDlg.setTitle("Cantact type");
                        String[] addContactType = {"Add Talrevan Contact", "Add Phone Number"};
                        addContactDlg.setItems (addContactType, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(which == 0){
                                    Intent intent = new Intent().setClass(getApplicationContext(), ContactRequestActivity.class);
                                    startActivity(intent);
                                } else if(which == 1){
                                    Intent intent = new Intent().setClass(getApplicationContext(), ContactEditActivity.class);
                                    startActivity(intent);
                                }
                            }
                        });
                        addContactDlg.show();
                    }
                });

                String[] result_columns = new String[] {"COUNT(*)"};
                Cursor cursor = TalrevanClient.instance().database.query(false, "ContactRequests",
                        result_columns, "Username=?", new String[] {String.valueOf(TalrevanClient.instance().GetUsername())}, null, null,null, null, null);
                if(cursor.getCount()>0){
                    cursor.moveToFirst();
                    if(cursor.getInt(0)>0){
            leftBtn.setVisibility(View.VISIBLE);

            ((TextView)findViewById(R.id.left_button_new_message)).setText(cursor.getString(0));
            leftBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent().setClass(instance(), RecvdContactRequestActivity.class);
                    startActivity(intent);
                }
            });
        }
        else
            leftBtn.setVisibility(View.GONE);
    }
    else
        leftBtn.setVisibility(View.GONE);

    cursor.close();

        break;

        case R.id.main_tab_chatlist:
        m_tabHost.setCurrentTabByTag("chats");
        actionBtn.setVisibility(View.GONE);
                leftBtn.setVisibility(View.GONE);
    break;
        case R.id.main_tab_dialer:
        m_tabHost.setCurrentTabByTag("dialer");
                actionBtn.setVisibility(View.GONE);
                leftBtn.setVisibility(View.GONE);
                break;
        case R.id.main_tab_history:
        m_tabHost.setCurrentTabByTag("history");
        leftBtn.setVisibility(View.GONE);

                actionBtn.setVisibility(View.VISIBLE);
                actionBtn.setText("");
                Drawable clearHistoryBtnImg = getResources().getDrawable(R.drawable.title_btn_delete_normal);
                clearHistoryBtnImg.setBounds(0, 0, clearHistoryBtnImg.getIntrinsicWidth(), clearHistoryBtnImg.getIntrinsicHeight());
                actionBtn.setCompoundDrawables(clearHistoryBtnImg, null, null, null);
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(HistoryActivity.instance() != null )
                            HistoryActivity.instance().ClearHistory();
                        if(instance != null )
                            instance.UpdateTabNewMessage();
                    }
            });
        break;
        case R.id.main_tab_myinfo:
        m_tabHost.setCurrentTabByTag("myinfo");
        leftBtn.setVisibility(View.GONE);
                actionBtn.setVisibility(View.VISIBLE);
                actionBtn.setText("Sign out");
                actionBtn.setCompoundDrawables(null, null, null, null);
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(TalrevanActivity.instance())
                                .setTitle("Sign out Talrevan")
                                .setMessage("Do you really want to sign out?")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        TalrevanClient.instance().StopMessengerClient();
                                    }})
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                });
		break;
    }
}

@Override
protected void onNewIntent(final Intent intent)
{
    super.onNewIntent(intent);
    if(TalrevanService.instance() == null) return;
    TalrevanClient client = TalrevanClient.instance();
    Bundle bundle = intent.getExtras();
    if(client.GetConnectionState() != ConnectionState.STATE_CONNECTED)
    {
        Intent activity = new Intent().setClass(this, SigninActivity.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(activity, SIGNIN_ACTIVITY);
    }
    else if(bundle != null && bundle.containsKey("NotifID")) {
        int notifId = bundle.getInt("NotifID");
        if(notifId == TalrevanService.CHAT_NOTIF_ID) {
            RadioButton rb = (RadioButton)findViewById(R.id.main_tab_chatlist);
            rb.setChecked(true);
        }
        else if(notifId == TalrevanService.MISSED_CALL_NOTIF_ID) {
            TabHost tabHost = getTabHost();
            tabHost.setCurrentTabByTag("history");
            RadioButton rb = (RadioButton)findViewById(R.id.main_tab_history);
            rb.setChecked(true);
        }
    }
    else if(bundle != null && bundle.containsKey("ChatTo"))
    {
        String peerJid = bundle.getString("ChatTo");
        if(peerJid.length() > 0)
            StartChat(peerJid);
    }
    else if(bundle != null && bundle.containsKey("OpenMyAccount"))
    {
        OpenMyAccountPage();
    }
    else if(bundle != null && bundle.containsKey("CheckCallPermission"))
    {
        String phoneNumber = bundle.getString("Number");
        String dispName = bundle.getString("Name");
        checkPermissionAndCallNumber(phoneNumber, dispName);
    }
    else if(bundle != null && bundle.containsKey("GoToDialerAndShowNumber"))
    {
        String phoneNumber = bundle.getString("Number");
        String dispName = bundle.getString("Name");
        setCallNumberAndGoToDialer(phoneNumber, dispName);
    }
}

@Override
protected void onPause()
{
    try{
        mActivityIsActive = false;
        if(((TabWidget) findViewById(android.R.id.tabs)).getChildCount() != 0) {
            if (!getTabHost().getCurrentTabTag().equals("activecall")) {
                SharedPreferences settings = getSharedPreferences((String) null, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("curSelTabTag", getTabHost().getCurrentTabTag());
                editor.commit();
            }
        }
    }catch(Exception e){
        Log.i(TAG, e.toString());
    }
    super.onPause();
    if(isFinishing()) instance = null;
}
@Override
protected void onDestroy()
{
    super.onDestroy();
    instance = null;
}
@Override
protected void onResume()
{
    super.onResume();
    mActivityIsActive = true;
    TalrevanClient client = TalrevanClient.instance();
    if(client == null || client.GetConnectionState() != ConnectionState.STATE_CONNECTED)
    {
        Intent intent = new Intent().setClass(this, SigninActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, SIGNIN_ACTIVITY);
    }
    else {
        UpdateTabNewMessage();
        client.XmppPingServer();
        fillTabHost();
        if (TalrevanClient.instance().GetSessionState() != SessionState.STATE_IDILE)
            setInCallMode(true);
        else
            setInCallMode(false);

        SetupTitleBarButtons(m_radioGroup.getCheckedRadioButtonId());
    }
    if(m_radioGroup != null) {
        RadioButton rb = (RadioButton) findViewById(m_radioGroup.getCheckedRadioButtonId());
        if (mTitle != null)
            mTitle.setText(rb.getText());
    }
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case SIGNIN_ACTIVITY:
        if (resultCode == Activity.RESULT_OK) {
        } else {
        TalrevanClient client = TalrevanClient.instance();
        if(client == null || client.GetConnectionState() == ConnectionState.STATE_DISCONNECTED)
        finish();
        }
        break;
        case CHOOSE_PICTURE_FROM_GALLERY :
        if (resultCode == Activity.RESULT_OK) {

        Uri data_uri = data.getData();

        try {
            try{
        Bitmap bitmap = decodeUri(data_uri);

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
        byte[] bytes = bs.toByteArray();

        TalrevanClient.instance().SetAvatarImage(bytes);

        bs.close();
        bitmap.recycle();
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }
        } catch(IOException e) {
        e.printStackTrace();
        }
        }
        break;

            case TAKE_PICTURE :
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
                        byte[] bytes = bs.toByteArray();

                        TalrevanClient.instance().SetAvatarImage(bytes);

                        bs.close();
                        bitmap.recycle();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
        }

public void StartChat(String peerJid)
{
    RadioButton rb = (RadioButton)findViewById(R.id.main_tab_chatlist);
    rb.setChecked(true);
    TabHost tabHost = getTabHost();
    tabHost.setCurrentTabByTag("chats");
    if(ChatListActivity.instance() != null)
        ChatListActivity.instance().StartChat(peerJid);
    else
    {
        Intent intent = new Intent().setClass(this, ChatActivity.class).putExtra("peerjid", peerJid);
        startActivity(intent);
    }
}

public void OpenMyAccountPage()
{
    RadioButton rb = (RadioButton)findViewById(R.id.main_tab_myinfo);
    rb.setChecked(true);
    TabHost tabHost = getTabHost();
    tabHost.setCurrentTabByTag("myinfo");
    if(MyInfoActivity.instance() != null)
        MyInfoActivity.instance().OpenMyAccountPage();
    else
    {
        Intent intent = new Intent().setClass(this, WebViewActivity.class).putExtra("url", String.format("https://%s/account/im_login.aspx?user_id=%s&checksum=%s", TalrevanClient.instance().GetBillingServer(), TalrevanClient.instance().GetUsername(), TalrevanClient.instance().GetMD5Password()));
        startActivity(intent);
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.talrevan_activity_menu, menu);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
        case R.id.menu_signout:
        TalrevanClient.instance().StopMessengerClient();
        break;
        case R.id.menu_about:
            Intent intent = new Intent(Intent.ACTION_MAIN).setClass(this, AboutActivity.class);
            startActivity(intent);
            break;
        default:
        Log.e(TAG, "Unknown menu item [" + item + "]");
        break;
        }

        return false;
}

void hideScreen(boolean hide) {
        if(hide) {
        getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(
        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        for (int i = 0; i < decorView.getChildCount(); i++) {
        View child = decorView.getChildAt(i);
        child.setVisibility(View.INVISIBLE);
        }
        } else {
        getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        for (int i = 0; i < decorView.getChildCount(); i++) {
        View child = decorView.getChildAt(i);
        child.setVisibility(View.VISIBLE);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        }

public void OnConnect()
{
    if(SigninActivity.instance() != null)
        SigninActivity.instance().OnConnect();
    RadioButton rb = (RadioButton)findViewById(R.id.main_tab_contact);
    rb.setChecked(true);
    TabHost tabHost = getTabHost();
    tabHost.setCurrentTabByTag("contact");
    UpdateTabNewMessage();
}
public void OnReConnecting()
{
    if(SigninActivity.instance() != null)
        SigninActivity.instance().OnReConnecting();
}
public void OnDisconnect(ConnectionError errorCode)
{
    if(SigninActivity.instance() != null)
        SigninActivity.instance().OnDisconnect(errorCode);
    if(errorCode == ConnectionError.CONNSTREAMERROR && TalrevanClient.instance().GetStreamError() == StreamError.STREAMERRORCONFLICT && mActivityIsActive)
        Toast.makeText(this, "You have signed in on another place.", Toast.LENGTH_LONG).show();
    if(errorCode == ConnectionError.CONNNOTCONNECTED && mActivityIsActive)
        Toast.makeText(this, "Connection to Talrevan servers has lost. Reconnecting now...", Toast.LENGTH_LONG).show();

    if(mActivityIsActive){
        Intent intent = new Intent().setClass(this, SigninActivity.class);
        startActivityForResult(intent, SIGNIN_ACTIVITY);
    }
}

public void setCallNumberAndGoToDialer(String number, String dispName)
{
    if(TalrevanClient.instance().GetSessionState() != SessionState.STATE_IDILE)
    {
        instance().setInCallMode(true);
    }else {
        RadioButton rb = (RadioButton) instance().findViewById(R.id.main_tab_dialer);
        rb.setChecked(true);
    }

    if(DialerActivity.instance() != null)
        DialerActivity.instance().setCallNumber(number, dispName);
    else
    {
        SharedPreferences settings = getSharedPreferences((String) null, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ContactPickName", number);
        editor.putString("ContactPickId", "");
        editor.commit();
    }
}

        public void setInCallMode(boolean bIncall)
        {
            if(bIncall)
            {
                if(!getTabHost().getCurrentTabTag().equals("activecall")) {
                    SharedPreferences settings = getSharedPreferences((String) null, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("curSelTabTag", getTabHost().getCurrentTabTag());
                    editor.commit();
                }
                if (this.getTabHost().getTabWidget().getChildAt(2) != null)
                    this.getTabHost().getTabWidget().getChildAt(2).setVisibility(View.GONE);
                if (this.getTabHost().getTabWidget().getChildAt(3) != null)
                    this.getTabHost().getTabWidget().getChildAt(3).setVisibility(View.VISIBLE);

                this.findViewById(R.id.main_tab_activecall).setVisibility(View.VISIBLE);
                this.findViewById(R.id.main_tab_dialer).setVisibility(View.GONE);

                RadioButton rb = (RadioButton) this.findViewById(R.id.main_tab_activecall);
                rb.setChecked(true);
            }
            else
            {
                if (this.getTabHost().getTabWidget().getChildAt(2) != null)
                    this.getTabHost().getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
                if (this.getTabHost().getTabWidget().getChildAt(3) != null)
                    this.getTabHost().getTabWidget().getChildAt(3).setVisibility(View.GONE);
                this.findViewById(R.id.main_tab_activecall).setVisibility(View.GONE);
                this.findViewById(R.id.main_tab_dialer).setVisibility(View.VISIBLE);
                SharedPreferences settings = getSharedPreferences((String) null, MODE_PRIVATE);
                String curTabTag = settings.getString("curSelTabTag", "");

                // Leaving the active call tab: restore the tab that was selected before the call
                String curSelTag = this.getTabHost().getCurrentTabTag();
                if(curSelTag != null && curSelTag.equals("activecall"))
                if (curTabTag == null || curTabTag.length() == 0 || curTabTag.equals("activecall")) {
                    this.getTabHost().setCurrentTab(0);
                    RadioButton rb = (RadioButton) this.m_radioGroup.getChildAt(0);
                    rb.setChecked(true);
                } else {
                    if (curTabTag.compareToIgnoreCase("contact") == 0) {
                        RadioButton rb = (RadioButton) this.findViewById(R.id.main_tab_contact);
                        rb.setChecked(true);
                    } else if (curTabTag.compareToIgnoreCase("chats") == 0) {
                        RadioButton rb = (RadioButton) this.findViewById(R.id.main_tab_chatlist);
                        rb.setChecked(true);
                    } else if (curTabTag.compareToIgnoreCase("dialer") == 0) {
                        RadioButton rb = (RadioButton) this.findViewById(R.id.main_tab_dialer);
                        rb.setChecked(true);
                    } else if (curTabTag.compareToIgnoreCase("activecall") == 0) {
                        RadioButton rb = (RadioButton) this.findViewById(R.id.main_tab_activecall);
                        rb.setChecked(true);
                    } else if (curTabTag.compareToIgnoreCase("history") == 0) {
                        RadioButton rb = (RadioButton) this.findViewById(R.id.main_tab_history);
                        rb.setChecked(true);
                    } else if (curTabTag.compareToIgnoreCase("myinfo") == 0) {
                        RadioButton rb = (RadioButton) this.findViewById(R.id.main_tab_myinfo);
                        rb.setChecked(true);
                    } else {
                        RadioButton rb = (RadioButton) this.findViewById(R.id.main_tab_dialer);
                        rb.setChecked(true);
                    }
                }
            }
            if(m_radioGroup != null) {
                RadioButton rb = (RadioButton) findViewById(m_radioGroup.getCheckedRadioButtonId());
                if (rb != null)
                    mTitle.setText(rb.getText());
            }
        }
    }
