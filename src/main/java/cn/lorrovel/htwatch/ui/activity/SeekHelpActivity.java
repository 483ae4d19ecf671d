/*
 * Loads the logged-in user's help settings from the server, lets the user edit them, and posts
 * them back. requestData fills mSeekHelp, and updateUI copies its on/off flag, phone numbers and
 * message into the views. The number list is edited through the add dialog and item taps. save
 * joins the numbers and sends everything together. The static seekHelp sends a standalone help
 * request with the current location and only logs the outcome. Load and save requests carry
 * RequestTag values so onDestroy can cancel them; seekHelp's request has no tag.
 */
package cn.lorrovel.htwatch.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lorrovel.dialog.iostyle.PromptDialog;
import cn.lorrovel.fastvolley.FastVolley;
import cn.lorrovel.fastvolley.FvErrorListener;
import cn.lorrovel.fastvolley.custom.FvGenericObjectRequest;
import cn.lorrovel.fastvolley.custom.GenericObjectResult;
import cn.lorrovel.htwatch.MyApplication;
import cn.lorrovel.htwatch.R;
import cn.lorrovel.htwatch.bean.SeekHelp;
import cn.lorrovel.htwatch.utils.Utils;
import cn.lorrovel.htwatch.utils.VolleyUtil;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for turning help mode on or off and editing the phone numbers and message it uses;
 * mPromptDialog is shared by loading, saving and validation prompts.
 */
public class SeekHelpActivity extends ToolbarActivity {
    private SwitchCompat mOpenSwitch;
    private TextView mOpenSeekHepTipsTv;
    private ScrollView mScrollView;
    private ListView mListView;
    private TextView mAddNumberTv;
    private EditText mMsgEdit;

    private PromptDialog mPromptDialog;

    private SeekHelp mSeekHelp;
    /**
     * Backing list handed to mAdapter, so any change here shows only after notifyDataSetChanged is
     * called on the adapter.
     */
    private List<String> mNumbers = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seek_help);
        initView();
        // Must run after initView, because the response handlers use mPromptDialog, mAdapter and
        // the views created there.
        requestData();
    }

    private void initView() {
        mPromptDialog = new PromptDialog(this);

        mOpenSwitch = (SwitchCompat) findViewById(R.id.open_switch);
        mOpenSeekHepTipsTv = (TextView) findViewById(R.id.open_seek_hep_tips_tv);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mListView = (ListView) findViewById(R.id.list_view);
        mAddNumberTv = (TextView) findViewById(R.id.add_number_tv);
        mMsgEdit = (EditText) findViewById(R.id.msg_edit);

        // Shows the settings area only while the switch is on. CompoundButton fires this listener
        // only when the checked state actually changes.
        mOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mOpenSeekHepTipsTv.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                } else {
                    mOpenSeekHepTipsTv.setVisibility(View.VISIBLE);
                    mScrollView.setVisibility(View.GONE);
                }
            }
        });

        mAddNumberTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });

        // Wraps mNumbers itself, so a list position and an adapter position always refer to the
        // same entry.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mNumbers);
        mListView.setAdapter(mAdapter);
        // Tapping a number removes it from the list
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mNumbers directly because the adapter wraps that same list.
                mNumbers.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.warn_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, SeekHelpDesActivity.class));
            }
        });

    }

    /**
     * Asks for one phone number in a dialog. The text is trimmed, blank input is dropped, and
     * duplicates are not checked.
     */
    private void showAddDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_number_title);
        final AppCompatEditText editText = new AppCompatEditText(this);
        // Gives a phone-style keyboard; it does not stop other characters from being typed.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        builder.setView(editText);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String number = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(number)) {
                    mNumbers.add(number);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Shows a failure prompt and closes the screen once it is dismissed. Load failures use this
     * because the screen cannot work without its data. The dismiss listener stays attached to
     * mPromptDialog afterwards.
     */
    private void showAndDelayFinish(String msg) {
        mPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        mPromptDialog.showFailed(msg, true);
    }

    private void requestData() {
        mPromptDialog.showProgress(R.string.please_wait, false);

        Map<String, String> params = new HashMap<>();
        // Calls getLoginUser() directly without a null check, so a logged-in user is expected.
        params.put("guestId", String.valueOf(MyApplication.getInstance().getLoginUser().getGuestId()));

        FvGenericObjectRequest<SeekHelp> request = new FvGenericObjectRequest<>(Request.Method.GET,
                "http://dl.example/open/findAidPhones.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showAndDelayFinish(getString(R.string.err_network));
                    }
                },
                new FvGenericObjectRequest.FvListener<SeekHelp>() {
                    @Override
                    public void onResponse(GenericObjectResult<SeekHelp> result) {
                        // A null error means the result passed VolleyUtil's checks; otherwise
                        // error.getMsg() is the message shown before the screen closes.
                        VolleyUtil.RequestError error = VolleyUtil.parserRequestError(mContext, result);
                        if (error == null) {
                            mSeekHelp = result.getData();
                            // A reply that passes the checks but has no data is still treated as a
                            // data error.
                            if (mSeekHelp != null) {
                                mPromptDialog.dismiss();
                                updateUI();
                            } else {
                                showAndDelayFinish(getString(R.string.err_data));
                            }
                        } else {
                            showAndDelayFinish(error.getMsg());
                        }
                    }
                },
                SeekHelp.class,
                params);
        // Lets onDestroy cancel this request if the screen closes before it finishes.
        request.setTag(RequestTag.RequestHelpInfo);
        FastVolley.getInstance().oneShotRequest(request);
    }

    /**
     * Copies the loaded settings into the views; only the on/off value equal to 1 counts as on.
     */
    private void updateUI() {
        boolean isOpen = mSeekHelp.getIsOn() == 1;
        mOpenSwitch.setChecked(isOpen);
        // Sets visibility directly because setChecked does not fire the listener when the state is
        // unchanged, such as an off value on a switch that starts off.
        if (isOpen) {
            mOpenSeekHepTipsTv.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        } else {
            mOpenSeekHepTipsTv.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        }

        // The server sends numbers comma-separated. For "123,,456" the split gives "123", "" and
        // "456", and only the two non-empty entries are added. They are appended to mNumbers
        // without clearing it first.
        String phoneNums = mSeekHelp.getPhoneNums();
        if (!TextUtils.isEmpty(phoneNums)) {
            String[] numbers = phoneNums.split(",");
            for (String number : numbers) {
                if (!TextUtils.isEmpty(number)) {
                    mNumbers.add(number);
                }
            }
        }

        mAdapter.notifyDataSetChanged();

        mMsgEdit.setText(mSeekHelp.getContent());
    }

    @Override
    public int toolbarTitle() {
        return R.string.fast_help;
    }

    /**
     * Reuses the single-item text menu and retitles its item as the save action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_one_text, menu);
        menu.findItem(R.id.menu_text1).setTitle(R.string.save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_text1) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the number list and then the message, showing an info prompt and returning early for
     * whichever is empty first. Only when both are present does it post the switch state, numbers
     * and message.
     */
    private void save() {
        mPromptDialog.showProgress(R.string.please_wait, false);

        Map<String, String> params = new HashMap<>();
        params.put("guestId", String.valueOf(MyApplication.getInstance().getLoginUser().getGuestId()));
        // The switch state is sent as "1" or "0", matching the isOn value read in updateUI.
        params.put("isOn", mOpenSwitch.isChecked() ? "1" : "0");

        // Join the numbers with commas
        String phoneNums = "";
        // Joins with a comma between entries and none at the end, so "123" and "456" become
        // "123,456".
        if (mNumbers.size() > 0) {
            for (int i = 0; i < mNumbers.size(); i++) {
                phoneNums += mNumbers.get(i);
                if (i < mNumbers.size() - 1) {
                    phoneNums += ",";
                }
            }
        }
        // An empty list leaves phoneNums as "", which stops the save here.
        if (TextUtils.isEmpty(phoneNums)) {
            mPromptDialog.showInfo(R.string.please_add_phone_number);
            return;
        }
        params.put("phoneNums", phoneNums);

        String content = mMsgEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            mPromptDialog.showInfo(R.string.please_enter_msg_content);
            return;
        }
        params.put("content", content);

        FvGenericObjectRequest<Void> request = new FvGenericObjectRequest<>(Request.Method.POST,
                "http://dl.example/open/bindAidPhones.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mPromptDialog.showFailed(R.string.err_network);
                    }
                },
                new FvGenericObjectRequest.FvListener<Void>() {
                    @Override
                    public void onResponse(GenericObjectResult<Void> result) {
                        // Shows success only when parserResult returns true; any other outcome is
                        // left to parserResult, which receives the dialog.
                        boolean success = VolleyUtil.parserResult(result, mPromptDialog);
                        if (success) {
                            mPromptDialog.showSuccess(R.string.save_success);
                        }
                    }
                },
                Void.class,
                params);
        request.setTag(RequestTag.SaveHelpInfo);
        FastVolley.getInstance().oneShotRequest(request);
    }

    /**
     * Static, so it can be called without this screen open. It reads the user and location from
     * MyApplication and sends them with defaultRequest and no tag, so onDestroy does not cancel
     * it. Success and failure are only logged.
     */
    public static void seekHelp() {
        Map<String, String> params = new HashMap<>();
        params.put("guestId", String.valueOf(MyApplication.getInstance().getLoginUser().getGuestId()));

        String address = MyApplication.getInstance().getLocationHelper().getAddress();
        // Sends an address only when the location helper has a non-empty one.
        if (!TextUtils.isEmpty(address)) {
            params.put("address", address);
        }

        double longitude = MyApplication.getInstance().getLocationHelper().getLongitude();
        double latitude = MyApplication.getInstance().getLocationHelper().getLatitude();
        // A zero in either coordinate drops both, so longitude 0 with latitude 30 sends neither.
        if (longitude != 0 && latitude != 0) {
            params.put("longitude", String.valueOf(longitude));
            params.put("latitude", String.valueOf(latitude));
        }

        FvGenericObjectRequest<Void> request = new FvGenericObjectRequest<>(Request.Method.POST,
                "http://dl.example/open/firstAidSms.action",
                new FvErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("roamer", "求救失败", error);
                    }
                },
                new FvGenericObjectRequest.FvListener<Void>() {
                    @Override
                    public void onResponse(GenericObjectResult<Void> result) {
                        boolean success = VolleyUtil.parserResult(result, null);
                        if (success) {
                            Log.e("roamer", "求救成功");
                        } else {
                            Log.e("roamer", "求救失败");
                        }
                    }
                },
                Void.class,
                params);
        FastVolley.getInstance().defaultRequest(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the load and save requests; a seekHelp request keeps running.
        RequestTag.cancelAll();
        Utils.dialogDismiss(mPromptDialog);
    }

    /**
     * Tags for this screen's requests, used with FastVolley's cancelAll to cancel by tag.
     */
    private enum RequestTag {
        RequestHelpInfo, SaveHelpInfo;

        public static void cancel(RequestTag tag) {
            FastVolley.getInstance().cancelAll(tag);
        }

        public static void cancelAll() {
            FastVolley.getInstance().cancelAll(RequestHelpInfo);
            FastVolley.getInstance().cancelAll(SaveHelpInfo);
        }
    }
}
