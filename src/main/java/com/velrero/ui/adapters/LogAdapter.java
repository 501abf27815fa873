/*
 * Builds the catch log rows for a ParseQueryAdapter, casting each object to a Catch. Each row gets
 * a title of weight, weight unit and species, then a length line, a bait line and a bottom line of
 * date and waterway. It also gets a photo and a static map thumbnail. Weight and length come from
 * base units, converted with the Settings given at construction. Species and bait text are looked
 * up in string arrays, and any lookup failure is swallowed. A ViewHolder kept as the view tag lets
 * recycled rows skip findViewById; each bind overwrites the text views and clears the old images
 * before new loads start.
 */
package com.velrero.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velrero.R;
import com.velrero.constants.Constants;
import com.velrero.models.Catch;
import com.velrero.models.Settings;
import com.velrero.parse.DataManager;
import com.velrero.ui.picasso.MapTransform;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.StringUtils;
import com.velrero.utility.UnitsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class LogAdapter<T extends ParseObject> extends ParseQueryAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Source of the weight and length unit codes. It is read on every bind, so a changed setting
     * shows once the list is redrawn.
     */
    private Settings mSettings;

    /**
     * The factory is typed to Catch, which is what makes the cast in getItemView hold.
     */
    public LogAdapter(Context context, Settings settings,
            QueryFactory<Catch> queryFactory) {
        super(context, queryFactory);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSettings = settings;
    }

    @Override
    public View getItemView(ParseObject object, View convertView, ViewGroup parent) {
        final Catch myCatch = (Catch) object;
        View view = convertView;
        final ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_catch_log, parent, false);
            holder = new ViewHolder();
            assert view != null;
            holder.titleText = (TTextView) view.findViewById(R.id.titleText);
            holder.lengthText = (TTextView) view.findViewById(R.id.lengthText);
            holder.baitText = (TTextView) view.findViewById(R.id.lureText);
            holder.bottomText = (TTextView) view.findViewById(R.id.bottomText);

            holder.photoImageView = (ImageView) view.findViewById(R.id.photoImageView);
            holder.photoProgressBar = (ProgressBar) view.findViewById(R.id.photoProgressBar);
            holder.mapImageView = (ImageView) view.findViewById(R.id.mapImageView);
            holder.mapProgressBar = (ProgressBar) view.findViewById(R.id.mapProgressBar);
            holder.topHolderPhoto = (FrameLayout) view.findViewById(R.id.topHolderPhoto);

            view.setTag(holder);
        } else {
            // A reused row still shows the previous catch's photo and map. Both are cleared, and
            // the map gets the no_pin placeholder, before this catch's images load.
            holder = (ViewHolder) view.getTag();
            holder.photoImageView.setImageDrawable(null);
            holder.mapImageView.setImageDrawable(null);
            holder.mapImageView.setImageResource(R.drawable.no_pin);
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Zero weight is printed as "0" with no conversion. Any other weight is converted to the
        // user's unit, then rounded to text. The title then reads "<weight> <short unit>
        // <species>".
        if (myCatch.getWeight() == 0) {
            stringBuilder.append("0");
        } else {
            stringBuilder.append(
                    UnitsUtils.roundValueToString(
                        UnitsUtils.convertWeightFromBaseUnits(
                            myCatch.getWeight(),
                            mSettings.getUomWeight())));
        }
        stringBuilder.append(" ");
        stringBuilder.append(mContext.getString(UnitsUtils.getUnitWeightShortText(mSettings.getUomWeight())));
        // The space is appended before the species lookup. If getSpecies is outside the array, the
        // exception is ignored and the title ends in that space with no species name.
        try {

            stringBuilder.append(" ");
            stringBuilder.append(mContext.getResources().getStringArray(R.array.fishing_species)[myCatch.getSpecies()]);

        } catch (Exception ignored) {
        }

        holder.titleText.setText(stringBuilder.toString());

        stringBuilder = new StringBuilder();

        // Zero length shows " - " with no unit. Otherwise the converted, rounded value is followed
        // by a space and the short length unit.
        if (myCatch.getLength() == 0) {
            stringBuilder.append(" - ");
        } else {
            stringBuilder.append(
                    UnitsUtils.roundValueToString(
                            UnitsUtils.convertLengthFromBaseUnits(
                                    myCatch.getLength(),
                                    mSettings.getUomLength())));
            stringBuilder.append(" ").append(mContext.getString(UnitsUtils
                    .getUnitLengthShortText(mSettings.getUomLength())));
        }

        holder.lengthText.setText(stringBuilder.toString());

        // The " - " default stays when the bait index does not fit the bait_lure array.
        String lure = " - ";
        try {
            lure = mContext.getResources().getStringArray(R.array.bait_lure)[myCatch.getBait()];
        } catch (Exception ignored) {

        }

        holder.baitText.setText(lure);

        stringBuilder = new StringBuilder();

        // The date and waterway are joined by "  |  " only when both exist. Either one alone shows
        // without a separator, and neither gives empty text.
        if (myCatch.getCatchDate() != null) {
            stringBuilder.append(StringUtils.buildFriendlyDate(myCatch.getCatchDate()));
        }

        if (!TextUtils.isEmpty(myCatch.getWaterway())) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("  |  ");
            }
            stringBuilder.append(myCatch.getWaterway());
        }

        holder.bottomText.setText(stringBuilder.toString());
        // The photo holder is hidden on every bind. Only the remote loader's onLoadingComplete
        // shows it again, so local-file and placeholder photos leave it hidden.
        holder.topHolderPhoto.setVisibility(View.GONE);

        // A remote photo with a non-empty URL takes priority over any local file.
        if (myCatch.getPhoto() != null && !TextUtils.isEmpty(myCatch.getPhoto().getUrl())) {
            holder.photoProgressBar.setVisibility(View.VISIBLE);

            // The progress bar shown above is hidden again in the complete, failed and cancelled
            // callbacks. onLoadingStarted needs no action because the bar is already visible.
            ImageLoader.getInstance().displayImage(myCatch.getPhoto().getUrl(),
                    holder.photoImageView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            holder.photoProgressBar.setVisibility(View.GONE);
                            holder.photoImageView.setImageResource(R.drawable.no_photo);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            holder.photoProgressBar.setVisibility(View.GONE);
                            holder.topHolderPhoto.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            holder.photoProgressBar.setVisibility(View.GONE);
                            holder.photoImageView.setImageResource(R.drawable.no_photo);
                        }
                    });
        } else {
            // A stored local path is used when no remote URL exists. The file is shown through
            // Picasso if it is on disk, else no_photo. In both cases catch_LoadPhoto is called, on
            // every bind of such a catch. This path never touches the photo progress bar.
            if (!TextUtils.isEmpty(myCatch.getLocalUrl())) {
                File file = new File(myCatch.getLocalUrl());

                if (file.exists()) {
                    Picasso.with(mContext)
                            .load(file)
                            .into(holder.photoImageView);
                } else {
                    holder.photoImageView.setImageResource(R.drawable.no_photo);
                }

                DataManager.getInstance().catch_LoadPhoto(myCatch);
            } else {
                holder.photoImageView.setImageResource(R.drawable.no_photo);
            }
        }

        // The static map URL is built from the catch's coordinates and shaped by MapTransform. The
        // image stays hidden behind the spinner until Picasso reports. On error, the image is
        // shown again with no_pin.
        if (myCatch.getLocation() != null) {
            String url = Constants.getStaticMapUrl(myCatch.getLocation().getLatitude(),
                    myCatch.getLocation().getLongitude());

            holder.mapImageView.setVisibility(View.GONE);
            holder.mapProgressBar.setVisibility(View.VISIBLE);
            Picasso.with(mContext)
                    .load(url)
                    .transform(new MapTransform(mContext))
                    .into(holder.mapImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.mapImageView.setVisibility(View.VISIBLE);
                            holder.mapProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            holder.mapImageView.setVisibility(View.VISIBLE);
                            holder.mapImageView.setImageResource(R.drawable.no_pin);
                            holder.mapProgressBar.setVisibility(View.GONE);
                        }
                    });

        } else {
            // Without a location, the no_pin placeholder is shown and no map request is made.
            holder.mapImageView.setImageResource(R.drawable.no_pin);
        }

        return view;
    }

    /**
     * Holds the row's child views; it is stored with setTag so convertView reuse can fetch them
     * with getTag.
     */
    private static class ViewHolder {

        public TTextView titleText;
        public TTextView bottomText;
        public TTextView lengthText;
        public TTextView baitText;

        public ImageView photoImageView;
        public ProgressBar photoProgressBar;
        public ImageView mapImageView;
        public ProgressBar mapProgressBar;
        public FrameLayout topHolderPhoto;
    }
}
