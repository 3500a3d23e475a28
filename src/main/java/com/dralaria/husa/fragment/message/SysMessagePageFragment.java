package com.dralaria.husa.fragment.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dralaria.husa.R;

/**
 * 消息中心（MessageCoreListActivity）翻页里的系统消息页：翻页只放 support Fragment，
 * 这一页在自己的视图里用 Activity 的（框架）FragmentManager 显示一个新的 SysMessageFragment（KJFragment），
 * 所以每次重建这一页都从第一页重新加载。
 */
public class SysMessagePageFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        view.setId(R.id.fl_message_core_sys);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.fl_message_core_sys, new SysMessageFragment()).commit();
    }
}
