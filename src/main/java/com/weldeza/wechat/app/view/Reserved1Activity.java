/*
 * Shows a customer-contact screen whose rows are either masked behind membership or filled with
 * contact details, chosen again on every resume. onCreate inflates the layout, and initViews
 * builds the rows once through generateItemView. onResume then rewrites their texts and click
 * listeners from AppConfig, so initViews must have run first. In the open state, tapping the wx
 * row loads AppConfig.wxUrl into a full-screen overlay through Glide. On the first successful load
 * it copies the shown image into savedBitmap and writes it out through saveBitmapToAlbum. The pay
 * link opens PayActivity and is shown only in the masked state.
 */
package com.weldeza.wechat.app.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.weldeza.wechat.app.R;
import com.weldeza.wechat.app.model.AppConfig;
import com.weldeza.wechat.app.util.Func;

import java.io.File;
import java.io.FileOutputStream;

public class Reserved1Activity extends BaseActivity {
    TextView payView;
    View wxCustomerView;
    View qqCustomerView;
    View qqCustomerView2;
    View telCustomerView;
    View workOrderView;

    /**
     * Holds the copy of the overlay image made after the first successful load. While it is
     * non-null, later loads skip saving. It is reset to null whenever copying or writing fails, so
     * the next tap retries.
     */
    Bitmap savedBitmap;
    RelativeLayout wxImageLayout;
    ImageView bigImage;

    /**
     * Inflates one contact row and fills its name and icon. Because the parent is null, layout_
     * attributes on the row's root are not applied until the row is added to a parent. Callers
     * fill tv_title and tv_content themselves.
     */
    private View generateItemView(String title, int drawable) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_customer, null);
        ((TextView) view.findViewById(R.id.tv_name)).setText(title);
        ((ImageView) view.findViewById(R.id.im_icon)).setImageDrawable(getResources().getDrawable(drawable));
        return view;
    }

    private void saveBitmapToAlbum(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Writes to one fixed file name under the shared camera folder, so each save overwrites
        // the previous image rather than adding a new one.
        String path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + "wxkfpic.jpg";
        File imageFile = new File(path);
        try {
            // Any failure here, such as a missing folder or no storage access, is printed and
            // the saved bitmap is cleared, so the next tap tries again.
            FileOutputStream fos = new FileOutputStream(imageFile);
            // Quality 100 keeps the JPEG as close to the on-screen pixels as the format allows.
            // The stream is flushed and closed before the file is passed on, so the file holds
            // complete content by then.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Reached only after the write succeeded; if any earlier step throws, the catch below
            // runs instead.
            Func.insertToMediaStore(this, imageFile);
        } catch (Exception e) {
            e.printStackTrace();
            this.savedBitmap = null;
        }
    }

    /**
     * Builds the views that do not depend on the lock state; onResume relies on the fields set
     * here being non-null.
     */
    private void initViews() {
        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Reserved1Activity.this.finish();
            }
        });

        wxImageLayout = findViewById(R.id.ll_wx_image);
        bigImage = findViewById(R.id.im_big);
        // Tapping anywhere on the overlay hides it again; the loaded image and savedBitmap are
        // kept.
        wxImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxImageLayout.setVisibility(View.GONE);
            }
        });

        payView = findViewById(R.id.tv_pay);
        payView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Reserved1Activity.this, PayActivity.class);
                // These extras are passed to PayActivity as given; their meaning is decided there.
                intent.putExtra("sta_type", 7001);
                intent.putExtra("show_type", 2);
                startActivity(intent);
            }
        });
        // Rows appear in the order addView is called: qqCustomerView, then telCustomerView, then
        // workOrderView.
        LinearLayout contactList = findViewById(R.id.ll_contact);

        wxCustomerView = generateItemView("客服微信", R.mipmap.customer_wx);
        qqCustomerView = generateItemView("客服QQ", R.mipmap.customer_qq);
        contactList.addView(qqCustomerView);
        qqCustomerView2 = generateItemView("客服QQ2", R.mipmap.customer_qq);
        telCustomerView = generateItemView("客服电话", R.mipmap.customer_tel);
        contactList.addView(telCustomerView);
        workOrderView = generateItemView("客服工单", R.mipmap.customer_gd);
        contactList.addView(workOrderView);
        // The work-order row's texts are set once here, unlike the other rows, whose texts
        // onResume rewrites on every resume.
        TextView titleView = workOrderView.findViewById(R.id.tv_title);
        titleView.setText("用户工单支持");
        TextView contentView = workOrderView.findViewById(R.id.tv_content);
        contentView.setText("全体用户可用，VIP优先回复");
        workOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Reserved1Activity.this, WebActivity.class);
                intent.putExtra("web_title", "意见反馈");
                // The value from Func.getMachineCode is appended by plain concatenation as the
                // device_id query value.
                intent.putExtra("web_url", "http://support.example/home/enquiry?device_id=" + Func.getMachineCode(Reserved1Activity.this));
                startActivity(intent);
            }
        });
    }


    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user. For example, the number 123 becomes the URI tel:123.
     */
    public void dialPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserved1);
        initViews();
    }

    /**
     * Runs on every return to the screen, for example after PayActivity closes, so a change to
     * AppConfig.contactLockMode made meanwhile shows up. Each run replaces the texts and click
     * listeners of all four contact rows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Contact details stay hidden until the user becomes a member
        if (AppConfig.contactLockMode == 1 && !TextUtils.equals("cengliang", Func.getUmengChannel(this))) {
            TextView titleView = wxCustomerView.findViewById(R.id.tv_title);
            titleView.setText("点击二维码添加客服");
            TextView contentView = wxCustomerView.findViewById(R.id.tv_content);
            contentView.setText("VIP专属在线客服，成为会员显示号码");

            titleView = qqCustomerView.findViewById(R.id.tv_title);
            titleView.setText("QQ号：********");
            contentView = qqCustomerView.findViewById(R.id.tv_content);
            contentView.setText("VIP专属在线客服，成为会员显示号码");

            titleView = qqCustomerView2.findViewById(R.id.tv_title);
            titleView.setText("QQ号：********");
            contentView = qqCustomerView2.findViewById(R.id.tv_content);
            contentView.setText("VIP专属在线客服，成为会员显示号码");

            titleView = telCustomerView.findViewById(R.id.tv_title);
            titleView.setText("电话：********");
            contentView = telCustomerView.findViewById(R.id.tv_content);
            contentView.setText("VIP专属电话客服，成为会员显示号码");

            // Masked rows only show a toast, and these listeners replace any listener the details
            // branch set on an earlier resume.
            wxCustomerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(Reserved1Activity.this, "成为会员显示二维码", Toast.LENGTH_SHORT).show();
                }
            });

            qqCustomerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(Reserved1Activity.this, "成为会员显示号码", Toast.LENGTH_SHORT).show();
                }
            });
            qqCustomerView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(Reserved1Activity.this, "成为会员显示号码", Toast.LENGTH_SHORT).show();
                }
            });

            telCustomerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(Reserved1Activity.this, "成为会员显示号码", Toast.LENGTH_SHORT).show();
                }
            });

            // The pay link is the way out of the masked state, so it is shown only here.
            payView.setVisibility(View.VISIBLE);
        } else {
            TextView titleView = wxCustomerView.findViewById(R.id.tv_title);
            titleView.setText("微信号：");
            // The small preview is made visible even when wxUrl is empty; in that case nothing is
            // loaded into it.
            ImageView view = wxCustomerView.findViewById(R.id.im_little);
            if (!TextUtils.isEmpty(AppConfig.wxUrl)) {
                Glide.with(this).load(AppConfig.wxUrl).into(view);
            }
            view.setVisibility(View.VISIBLE);
            wxCustomerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The super call sets the drawable on bigImage. It must come before the copy
                    // below so the drawing cache holds the new image.
                    Glide.with(Reserved1Activity.this).load(AppConfig.wxUrl).into(new GlideDrawableImageViewTarget(bigImage) {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                            super.onResourceReady(resource, animation);
                            // Save the shown QR code to the album once
                            if (savedBitmap == null && !TextUtils.isEmpty(AppConfig.wxUrl)) {
                                // getDrawingCache can return null, for example before bigImage is
                                // laid out. createBitmap then throws, and the catch resets
                                // savedBitmap so a later tap tries again.
                                try {
                                    bigImage.setDrawingCacheEnabled(true);
                                    // The cache is copied before it is turned off, because
                                    // disabling the drawing cache can release the bitmap it
                                    // returned.
                                    savedBitmap = Bitmap.createBitmap(bigImage.getDrawingCache());
                                    bigImage.setDrawingCacheEnabled(false);
                                    saveBitmapToAlbum(savedBitmap);
                                } catch (Exception e) {
                                    savedBitmap = null;
                                }
                            }
                        }
                    });
                    // The overlay is shown at once while Glide may still be loading, so the image
                    // appears in it when onResourceReady runs.
                    wxImageLayout.setVisibility(View.VISIBLE);
                    Toast.makeText(Reserved1Activity.this, "图片已保存到相册，请打开微信扫一扫添加客服", Toast.LENGTH_SHORT).show();
                }
            });
            TextView contentView = wxCustomerView.findViewById(R.id.tv_content);
            contentView.setText("专人专线，您的专属VIP客服");

            titleView = qqCustomerView.findViewById(R.id.tv_title);
            titleView.setText("QQ号：" + AppConfig.qqService);
            contentView = qqCustomerView.findViewById(R.id.tv_content);
            contentView.setText("专人专线，您的专属VIP客服");

            titleView = qqCustomerView2.findViewById(R.id.tv_title);
            titleView.setText("QQ号：" + AppConfig.qqTwoService);
            contentView = qqCustomerView2.findViewById(R.id.tv_content);
            contentView.setText("专人专线，您的专属VIP客服");

            titleView = telCustomerView.findViewById(R.id.tv_title);
            titleView.setText("电话：" + AppConfig.phoneService);
            contentView = telCustomerView.findViewById(R.id.tv_content);
            contentView.setText("专人专线，您的专属VIP客服");

            qqCustomerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clipboard lookup may return null. The copy is then skipped, but the
                    // toast still appears.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label", AppConfig.qqService);
                    if (clipboard != null)
                        clipboard.setPrimaryClip(clip);
                    Toast.makeText(Reserved1Activity.this, "QQ号已复制到剪贴板", Toast.LENGTH_SHORT).show();
                }
            });

            qqCustomerView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Label", AppConfig.qqTwoService);
                    if (clipboard != null)
                        clipboard.setPrimaryClip(clip);
                    Toast.makeText(Reserved1Activity.this, "QQ号2已复制到剪贴板", Toast.LENGTH_SHORT).show();
                }
            });

            telCustomerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads AppConfig.phoneService at tap time, so the dialer gets the current
                    // value rather than the one shown when the title was set.
                    dialPhone(AppConfig.phoneService);
                }
            });
            // In the open state the contact details are already shown, so the pay link is hidden.
            payView.setVisibility(View.GONE);
        }
    }
}
