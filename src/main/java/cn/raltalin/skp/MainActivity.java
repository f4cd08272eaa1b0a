/*
 * Hosts the main tabbed screen, where a bottom bar of four tabs swaps fragments into one content
 * container. onCreate highlights the first tab, wires the tab clicks, initialises networking,
 * registers for event-bus messages and push, and starts the location service when its saved status
 * is on. onResume checks for a logged-in staff member and redirects to login if there is none;
 * otherwise it shows the ticket list when the container is empty. Event messages either mark the
 * ticket list for reload or pin the current tab, which blocks every tab switch until it is
 * unpinned.
 */
package cn.raltalin.skp;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.raltalin.skp.fragment.MoreFragment;
import cn.raltalin.skp.fragment.ProfileFragment;
import cn.raltalin.skp.fragment.StockFragment;
import cn.raltalin.skp.fragment.TabPageFragment;
import cn.raltalin.skp.fragment.TicketListFragment;
import cn.raltalin.skp.helper.location.LocationService;
import cn.raltalin.skp.message.MessageEvents;
import cn.raltalin.skp.model.ModStaff;
import cn.raltalin.skp.sdk.network.SessionManager;
import cn.raltalin.skp.sdk.network.VolleyManager;
import cn.raltalin.skp.sdk.util.SharedData;

import com.igexin.sdk.PushManager;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Re-read from the session on every resume.
     */
    ModStaff mUser;
    /**
     * Created once and reused on every visit to its tab, so a reload flag set through an event
     * persists. The other tabs get a new fragment on each click.
     */
    TicketListFragment tlf = new TicketListFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);

        // Must run after setContentView, because it looks up the tab views in the inflated layout.
        setupOperation(true);

        VolleyManager.init();
        // Registered here and unregistered in onDestroy, so events reach this activity for its
        // whole lifetime, including while it is paused.
        EventBus.getDefault().register(this);
        // 初始化推送服务
        PushManager.getInstance().initialize(getApplicationContext());
        String status = SharedData.getInstance().get(Constants.STATUS_STORE_KEY);
        // Only the exact stored value on starts location tracking; a missing or different value
        // leaves it off.
        if (!StringUtils.isEmpty(status) && "on".equals(status)) {
            LocationService.start(getApplicationContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessageEvent(MessageEvents.TicketListRefresh event) {
        // This only flags the reused ticket list fragment; the fragment itself does the reload.
        tlf.setNeedReload(true);
    }

    /**
     * While true, every tab click listener ignores the tap, which keeps the current tab pinned.
     */
    private boolean tabPin;

    @Subscribe
    public void onTabPinMessageEvent(MessageEvents.TabPin event) {
        tabPin = event.isPin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUser = SessionManager.getModUser(ModStaff.getTypeToken());
        // Without a session user this screen cannot work, so it sends the user to login and closes
        // itself.
        if (mUser == null) {
            Toast.makeText(getApplicationContext(), R.string.please_login_first, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            // Checking the container first keeps a resume from replacing the tab currently shown
            // with the ticket list.
            if (getFragmentManager().findFragmentById(R.id.main_layout_content) == null) {
                shiftFragment(R.id.main_layout_content, tlf);
            }
        }
    }

    private boolean toCurrentTab;

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * 初始化操作项目
     */
    private void setupOperation(boolean isInit) {
        // Every call first resets all four tabs to their off icon and gray text. With isInit true
        // it then lights the list tab and attaches the click listeners, which happens once, from
        // onCreate.
        View list = findViewById(R.id.main_layout_list);
        ImageView listImage = (ImageView) findViewById(R.id.main_image_list);
        TextView listText = (TextView) findViewById(R.id.main_text_list);
        View stock = findViewById(R.id.main_layout_stock);
        ImageView stockImage = (ImageView) findViewById(R.id.main_image_stock);
        TextView stockText = (TextView) findViewById(R.id.main_text_stock);
        View profile = findViewById(R.id.main_layout_profile);
        ImageView profileImage = (ImageView) findViewById(R.id.main_image_profile);
        TextView profileText = (TextView) findViewById(R.id.main_text_profile);
        View more = findViewById(R.id.main_layout_more);
        ImageView moreImage = (ImageView) findViewById(R.id.main_image_more);
        TextView moreText = (TextView) findViewById(R.id.main_text_more);

        listImage.setImageResource(R.drawable.tab_list);
        stockImage.setImageResource(R.drawable.tab_stock);
        profileImage.setImageResource(R.drawable.tab_user);
        moreImage.setImageResource(R.drawable.tab_gear);
        listText.setTextColor(ContextCompat.getColor(this, R.color.double_dark_gray));
        stockText.setTextColor(ContextCompat.getColor(this, R.color.double_dark_gray));
        profileText.setTextColor(ContextCompat.getColor(this, R.color.double_dark_gray));
        moreText.setTextColor(ContextCompat.getColor(this, R.color.double_dark_gray));

        // setOperationState calls this with false, so the listeners are not reattached on each tab
        // change.
        if (isInit) {
            listImage.setImageResource(R.drawable.tab_list_on);
            listText.setTextColor(ContextCompat.getColor(this, R.color.tab_blue));

            list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!tabPin) {
                        setOperationState(R.id.main_image_list, R.id.main_text_list, R.drawable.tab_list_on);
                        shiftFragment(R.id.main_layout_content, tlf);
                    }
                }
            });

            stock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!tabPin) {
                        setOperationState(R.id.main_image_stock, R.id.main_text_stock, R.drawable.tab_stock_on);
                        // A fresh StockFragment on each click discards the state of the previous
                        // one, unlike the reused ticket list.
                        shiftFragment(R.id.main_layout_content, new StockFragment());
                    }
                }
            });

            profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!tabPin) {
                        setOperationState(R.id.main_image_profile, R.id.main_text_profile, R.drawable.tab_user_on);
                        shiftFragment(R.id.main_layout_content, new ProfileFragment());
                    }
                }
            });

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!tabPin) {
                        setOperationState(R.id.main_image_more, R.id.main_text_more, R.drawable.tab_gear_on);
                        shiftFragment(R.id.main_layout_content, new MoreFragment());
                    }
                }
            });
        }
    }

    /**
     * set operation view state
     *
     * @param imageR      image view id
     * @param textR       text view id
     * @param resourceR   image resource
     */
    private void setOperationState(int imageR, int textR, int resourceR) {
        // Resets every tab to its off look, then lights only the chosen image and text. For
        // example, tapping stock turns list gray and stock blue.
        setupOperation(false);
        ImageView imageView = (ImageView) findViewById(imageR);
        TextView textView = (TextView) findViewById(textR);
        imageView.setImageResource(resourceR);
        textView.setTextColor(ContextCompat.getColor(this, R.color.tab_blue));
    }

    /**
     * shift fragment
     *
     * @param container       fragment container
     * @param fragment        target fragment
     */
    private void shiftFragment(int container, TabPageFragment fragment) {
        // The action bar title comes from the incoming fragment, so it follows the selected tab.
        setTitle(fragment.getTitle(this));

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes whatever fragment the container holds before it adds the new one.
        transaction.replace(container, fragment);
        transaction.commit();
    }
}
