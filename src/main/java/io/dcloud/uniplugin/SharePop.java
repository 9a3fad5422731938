/*
 * Bottom-sheet popup, inflated from pop_share, with cancel, WeChat and friend-circle entries. The
 * constructor inflates the view and wires clicks, then applies size, animation and outside-touch
 * settings. Each share tap reports to the single registered onShareListener and then dismisses.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import uni.dcloud.io.uniplugin_module.R;

public class SharePop extends PopupWindow implements View.OnClickListener {

    private View rootView;

    /**
     * Only one listener is held; a later setOnShareListener call replaces it, and with none set a
     * share tap still dismisses the popup.
     */
    private onShareListener onShareListener;
    public interface onShareListener{
        void onShareWechat();
        void onShareFriendCircle();
    }

    public SharePop(Context context){
        // init must run before setPopWindow because setContentView uses the rootView that init
        // inflates.
        super();
        init(context);
        setPopWindow();
    }


    private void init(Context context) {
        // Inflated with no parent, so the popup's size comes from setWidth and setHeight below
        // rather than from the layout's root params.
        rootView = LayoutInflater.from(context).inflate(R.layout.pop_share,null);

        TextView bt_cancel = rootView.findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(this);
        LinearLayout ll_share_wechat = rootView.findViewById(R.id.ll_share_wechat);
        ll_share_wechat.setOnClickListener(this);
        LinearLayout ll_share_friend = rootView.findViewById(R.id.ll_share_friend);
        ll_share_friend.setOnClickListener(this);
    }

    private void setPopWindow() {
        this.setContentView(rootView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height is fixed at 214 dp converted with system display metrics, e.g. 642 px at density
        // 3.0.
        this.setHeight(Tools.dp2pxNew(214));
        this.setAnimationStyle(R.style.PopAnimation);
        this.setOutsideTouchable(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bt_cancel){
            dismiss();
        }else if (view.getId() == R.id.ll_share_wechat){
            if (onShareListener != null){
                onShareListener.onShareWechat();
            }
            dismiss();
        }else if (view.getId() == R.id.ll_share_friend){
            if (onShareListener != null){
                onShareListener.onShareFriendCircle();
            }
            dismiss();
        }
    }


    public void setOnShareListener(onShareListener onShareListener) {
        this.onShareListener = onShareListener;
    }

}
