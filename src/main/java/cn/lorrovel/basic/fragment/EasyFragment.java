package cn.lorrovel.basic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The root view is inflated once and kept while the fragment is detached, so the subclass sets its
 * views up only when onCreateView(Bundle, boolean) reports created.
 */
public abstract class EasyFragment extends Fragment {

    private View mRootView;

    /**
     * @return 根布局的id
     */
    protected abstract int inflateLayoutId();

    /**
     * 每次创建视图时调用
     * @param created true 表示根布局是这次新加载的，false 表示沿用之前的根布局
     */
    protected abstract void onCreateView(Bundle savedInstanceState, boolean created);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean created = false;
        if (mRootView == null) {
            mRootView = inflater.inflate(inflateLayoutId(), container, false);
            created = true;
        } else {
            // The kept view may still sit in the old container; a view can only have one parent.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        onCreateView(savedInstanceState, created);
        return mRootView;
    }

    /**
     * 在根布局中查找View
     */
    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    public View getRootView() {
        return mRootView;
    }
}
