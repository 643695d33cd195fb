/*
 * Lists the users a camera is shared with and lets each share be revoked. setUserName filters a
 * UserBean into the shown names and keeps the bean. Tapping a row's cancel text opens a confirm
 * dialog; confirming sets that user's enable flag to 0 in the bean and sends the whole bean to the
 * camera through delUser. The camera's answer is passed to mHandler, which drops the name and
 * redraws on success or shows a toast on failure. setUserName has to run before any revoke, since
 * the confirm handler reads userBean.
 */
package com.obrerix.hicamera.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fendavex.bean.UserBean;
import com.fendavex.bean.UserInfoBean;
import com.fendavex.camera.ICamera;
import com.fendavex.listener.IRespondListener;
import com.obrerix.hicamera.R;

import java.util.ArrayList;
import java.util.List;

public class SharedUserAdapter extends BaseAdapter {
    private LayoutInflater listContainer;
    private Context context;
    /**
     * Starts empty, so the list shows no rows until setUserName.
     */
    private List<String> userName;
    private UserBean userBean;
    private ICamera mCamera;

    /**
     * Holds a row's two text views, found once at inflation and kept in the view tag.
     */
    public final class ListItemView {
        public TextView tv_user_name;
        public TextView tv_share_cancel;
    }

    public SharedUserAdapter(Context context,ICamera icamera) {
        this.context = context;
        listContainer = LayoutInflater.from(this.context);
        userName = new ArrayList<>();
        mCamera = icamera;

    }

    // Lists enabled users other than the camera's own user
    public void setUserName(UserBean userBean) {
        this.userBean = userBean;
        List<String> temp = new ArrayList<>();
        for (UserInfoBean userInfoBean : userBean.getUserInfoBeans()) {
            // For example, beans u1 (enable 1), u2 (enable 0) and the camera's own user (enable 1)
            // leave only "u1".
            if (userInfoBean.getEnable()==1&&!TextUtils.equals(userInfoBean.getUserName(),mCamera.getUser())){
                temp.add(userInfoBean.getUserName());
            }
        }
        // A fresh list replaces the old one, so names dropped from the bean disappear on the
        // redraw below.
        this.userName=temp;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userName.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ListItemView listItemView = null;
        if (convertView == null) {
            listItemView = new ListItemView();
            convertView = listContainer.inflate(R.layout.shared_user_item, null);
            listItemView.tv_user_name = (TextView) convertView
                    .findViewById(R.id.tv_user_name);
            listItemView.tv_share_cancel = (TextView) convertView
                    .findViewById(R.id.tv_share_cancel);
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }
        // Name is captured per call, and the click listener is set again on every getView, so a
        // recycled row revokes the name it shows now.
        final String Name = userName.get(position);
        listItemView.tv_user_name.setText(Name);
        listItemView.tv_share_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(context.getResources().getString(R.string.revoke_share))
                        .setCancelText(context.getResources().getString(R.string.cancel))
                        .setConfirmText(context.getResources().getString(R.string.confirm))
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        })
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // Only the first user whose name matches is disabled. The array
                                // then goes back on the bean, and the whole bean, not just one
                                // name, is sent with the camera ID.
                                UserInfoBean[] userInfoBeans = userBean.getUserInfoBeans();
                                for (UserInfoBean userInfoBean : userInfoBeans) {
                                    if (userInfoBean.getUserName().equals(Name)) {
                                        userInfoBean.setEnable(0);
                                        break;
                                    }
                                }
                                userBean.setUserInfoBeans(userInfoBeans);
                                mCamera.delUser(mCamera.getID(), userBean, new IRespondListener() {
                                    @Override
                                    public void OnResult(String id, int type, Object parm) {
                                        // A result that is not an Integer is ignored: the row
                                        // stays and no toast is shown.
                                        if (!(parm instanceof Integer)) {
                                            return;
                                        }
                                        // A result of 0 removes the row. The removal and the
                                        // redraw go through mHandler so they run on the thread
                                        // that created the adapter and draws the list.
                                        if (((Integer) parm).intValue() == 0) {
                                            // The name rides in obj so the handler removes it by
                                            // value, not by a position that may have shifted.
                                            mHandler.obtainMessage(0, Name).sendToTarget();
                                        } else {
                                            mHandler.obtainMessage(1).sendToTarget();
                                        }
                                    }
                                });
                            }
                        }).show();
            }
        });
        return convertView;
    }

    /**
     * Message 0 removes the revoked name (its obj) and redraws the list, and message 1 shows a
     * failure toast. With no looper argument, the Handler binds to the creating thread, which must
     * have a looper.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // msg.obj is typed Object, so this calls remove(Object) and drops the first
                    // equal name rather than treating it as an index.
                    userName.remove(msg.obj);
                    notifyDataSetChanged();
                    break;
                case 1:
                    // Any nonzero result lands here, and the name stays listed.
                    Toast.makeText(context, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
