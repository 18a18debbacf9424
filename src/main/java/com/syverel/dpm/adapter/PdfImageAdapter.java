/*
 * RecyclerView adapter for a list of image files. Each entry's value is a file path loaded with
 * Glide, and its key is the caption. isSelected drives the checkbox and the highlight behind the
 * image. checkable and showText decide whether the checkbox and the caption appear, and changes to
 * them apply only when items are bound again. A tap reports the item's position through
 * OnItemClickListener, and callers read the backing list through getItem and getItems.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;

import java.io.File;
import java.util.List;

public class PdfImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static class PdfImageViewHolder extends RecyclerView.ViewHolder {
        // コンストラクタの引数に、レイアウトをインフレートした直後のViewを渡すこと
        public PdfImageViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            photoSelectedView = itemView.findViewById(R.id.PhotoSelectedView);
            photoImageView = itemView.findViewById(R.id.PhotoImageView);
            photoCheckBox = itemView.findViewById(R.id.PhotoCheckBox);
            photoTextView = itemView.findViewById(R.id.PhotoTextView);
        }
        View view;
        View photoSelectedView;
        ImageView photoImageView;
        CheckBox photoCheckBox;
        TextView photoTextView;
    }

    /**
     * Receives the position of the tapped item as bound in onBindViewHolder.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private Context context;
    private List<KeyValueEntry> imageList;
    private boolean checkable;
    private boolean showText;
    /**
     * Resolved once in the constructor from blue_stroke_color and used behind selected images.
     */
    private int highliteColor;

    private OnItemClickListener onItemClickListener = null;

    public PdfImageAdapter(Context context, List<KeyValueEntry> imageList, boolean checkable, boolean showText) {
        this.context = context;
        this.imageList = imageList;
        this.checkable = checkable;
        this.showText = showText;

        highliteColor = ContextCompat.getColor(context, R.color.blue_stroke_color);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean getCheckable() {
        return this.checkable;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    // 位置をそのままビューの種類として返す
    @Override
    public int getItemViewType(int position) { return position; }

    // レイアウト xml の指定とインスタンス化、ViewHolder の生成
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because getItemViewType returns the position, every position has its own view type, so a
        // holder made here is only reused for that same position. Inflating with attachToRoot
        // false applies the parent's layout params and leaves attaching to RecyclerView.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pdf_image_view,parent, false);
        return new PdfImageViewHolder(v);
    }

    // ID を返す
    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes when items move.
        return (long) position;
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    public KeyValueEntry getItem(int position) {
        if (position >= 0 && position < imageList.size()) {
            return imageList.get(position);
        }
        return  null;
    }

    // データのリストと ViewHolder を紐づける
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PdfImageViewHolder pdfImageViewHolder = (PdfImageViewHolder) holder;

        KeyValueEntry imageData = imageList.get(position);

        // entry.value must be a file path, which Glide loads into the image view.
        File file = new File(imageData.value);
        Glide.with(context).load(file).into(pdfImageViewHolder.photoImageView);

        // The listener field is read at tap time, so a listener set after binding still gets the
        // click. With none set, the tap is ignored.
        pdfImageViewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("HOGE", "onItemClickListener=" + onItemClickListener);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        // Both states set the checkbox and background explicitly, because a rebound holder keeps
        // its previous look.
        if (imageData.isSelected) {
            pdfImageViewHolder.photoCheckBox.setChecked(true);
            pdfImageViewHolder.photoSelectedView.setBackgroundColor(highliteColor);
        } else {
            pdfImageViewHolder.photoCheckBox.setChecked(false);
            pdfImageViewHolder.photoSelectedView.setBackgroundColor(Color.WHITE);
        }
        if (checkable) {
            pdfImageViewHolder.photoCheckBox.setVisibility(View.VISIBLE);
        } else {
            pdfImageViewHolder.photoCheckBox.setVisibility(View.GONE);
        }
        // The checkbox is non-clickable, so it only mirrors isSelected and does not toggle on its
        // own. Changing the selection means updating the entry and binding again.
        pdfImageViewHolder.photoCheckBox.setClickable(false);
        // The caption is always set from entry.key, and only its visibility depends on showText.
        pdfImageViewHolder.photoTextView.setText(imageData.key);
        if (showText) {
            pdfImageViewHolder.photoTextView.setVisibility(View.VISIBLE);
        } else {
            pdfImageViewHolder.photoTextView.setVisibility(View.GONE);
        }
    }

    // リストのサイズを返す
    @Override
    public int getItemCount() {
        return imageList.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public List<KeyValueEntry> getItems() {
        return imageList;
    }
}
