/*
 * The "More" tab page, which lists three shortcuts that each open their own screen.
 * ButterKnife.bind connects the clicks declared on onClick, and a switch on the clicked view's id
 * chooses which activity to start.
 */
package cn.raltalin.skp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.raltalin.skp.EquipmentActivity;
import cn.raltalin.skp.R;
import cn.raltalin.skp.RepositoryActivity;
import cn.raltalin.skp.WagesActivity;

/**
 * 更多
 */
public class MoreFragment extends TabPageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        // Must come after inflation, because binding looks up the menu entries in this view;
        // without it no entry reacts to taps.
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick({R.id.more_wages, R.id.more_repository, R.id.more_equipment})
    public void onClick(View view) {
        // An id outside the three cases falls through and does nothing.
        switch (view.getId()) {
            case R.id.more_wages:
                startActivity(new Intent(getActivity(), WagesActivity.class));
                break;
            case R.id.more_repository:
                startActivity(new Intent(getActivity(), RepositoryActivity.class));
                break;
            case R.id.more_equipment:
                startActivity(new Intent(getActivity(), EquipmentActivity.class));
                break;
        }
    }

    @Override
    public String getTitle(Activity ctx) {
        return ctx.getString(R.string.more);
    }
}
