/*
 * Shows the details of one ticket: it reads the string extra "id" from the launching intent and
 * puts a CurrentFragment built from it into the R.id.main container. An up arrow in the action bar
 * closes the screen.
 */
package cn.raltalin.skp;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import cn.raltalin.skp.fragment.CurrentFragment;

public class TicketActivity extends AppCompatActivity{
    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("工单详情");
        String id = getIntent().getExtras().getString("id");
        Log.w(TAG, "current user:"+id);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes any fragment already in the container; the false flag and the id are
        // passed straight to CurrentFragment.newInstance.
        transaction.replace(R.id.main, CurrentFragment.newInstance(false,id));
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow only finishes this activity instead of navigating to a declared parent.
        if(itemId == android.R.id.home) {
            finish();
            return true;//don't call super.
        }
        return super.onOptionsItemSelected(item);
    }
}
