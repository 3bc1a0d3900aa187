/*
 * Shows a user's photos in a fixed grid of nine image slots and lets the owner add, replace or
 * delete them. onCreateView inflates the grid and tags each slot with its 1-based position and an
 * action. loadImagesUser then picks whose photos to show, fills slots in list order and marks the
 * next free slot for upload. Taps go through onClick, which stores the slot in the position field.
 * It then either starts the upload flow (tutorial once, storage permission, photo picker, comment
 * screen) or opens the comment screen for an existing photo. onActivityResult reads the comment
 * screen's result code and uses that same position field to update the tapped slot or reload the
 * grid.
 */
package com.zenmelor.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.ImageUserController;
import com.zenmelor.app.model.ImageUser;
import com.zenmelor.app.model.Transaction;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.activities.ImageUserCommentActivity;
import com.zenmelor.app.ui.application.MainApp;

import java.util.ArrayList;
import java.util.List;

public class ProfilePhotosFragment extends ProgressFragment implements View.OnClickListener {

    /**
     * View returned to the host; the grid is inflated separately and added inside it.
     */
    View rootView;
    /**
     * The nine slots in row order: index i is the slot with position tag i + 1.
     */
    private List<ImageView> imageViewList;
    /**
     * Owner of the shown photos: the creator of the transaction named in the intent, or else the
     * signed-in user.
     */
    private User mLocalUser;

    /**
     * Number of slots; the checks against it keep lookups in imageViewList within its nine
     * entries.
     */
    private  final int maxPhotos = 9;
    /**
     * Action tags decide what a tap on a slot does: ACTION_EMPTY nothing, ACTION_PHOTO open the
     * stored photo, ACTION_NEW_PHOTO start an upload.
     */
    private final int ACTION_EMPTY = 1;
    private final int ACTION_PHOTO = 2;
    private final int ACTION_NEW_PHOTO = 3;
    /**
     * 1-based slot of the last tapped view, set in onClick and -1 before any tap; results from the
     * comment screen act on imageViewList index position - 1.
     */
    private int position  = -1;

    /**
     * True when another user's photos are shown; then no upload slot is offered after the photos,
     * and the comment screen receives MyUser false.
     */
    private boolean thirdUser = false;

    //Controls of view
    @BindView(R.id.progressLayout)
    RelativeLayout progressLayout;
    @BindView(R.id.layout_no_images)
    RelativeLayout layout_no_images;
    @BindView(R.id.layout_photos)
    LinearLayout layout_images;

    /**
     * Request codes route permission and activity results back to the matching branch.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 100;
    private final int SELECT_PHOTO = 110;
    private final int REQUEST_IMAGE_USER_COMMENT = 120;

    public ProfilePhotosFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_profile_photos, container, false);
        ButterKnife.bind(this, view);

        // Progress stays visible until one of loadImagesUser's callbacks hides it.
        progressLayout.setVisibility(View.VISIBLE);

        imageViewList = new ArrayList<>();
        ImageView imageView11 = (ImageView) view.findViewById(R.id.imageView11);
        // Slots alternate between two background colours; the order they are added fixes each
        // slot's position.
        imageView11  .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background));
        imageViewList.add(imageView11);
        ImageView imageView12 = (ImageView) view.findViewById(R.id.imageView12);
        imageView12.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background2));
        imageViewList.add(imageView12);
        ImageView imageView13 = (ImageView) view.findViewById(R.id.imageView13);
        imageView13.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background));
        imageViewList.add(imageView13);
        ImageView imageView21 = (ImageView) view.findViewById(R.id.imageView21);
        imageView21.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background2));
        imageViewList.add(imageView21);
        ImageView imageView22 = (ImageView) view.findViewById(R.id.imageView22);
        imageView22.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background2));
        imageViewList.add(imageView22);
        ImageView imageView23 = (ImageView) view.findViewById(R.id.imageView23);
        imageView23.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background));
        imageViewList.add(imageView23);
        ImageView imageView31 = (ImageView) view.findViewById(R.id.imageView31);
        imageView31.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background2));
        imageViewList.add(imageView31);
        ImageView imageView32 = (ImageView) view.findViewById(R.id.imageView32);
        imageView32.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background));
        imageViewList.add(imageView32);
        ImageView imageView33 = (ImageView) view.findViewById(R.id.imageView33);
        imageView33.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.profile_image_user_background2));
        imageViewList.add(imageView33);


        //Init Images
        initImages();


        getInnerLinearLayout().addView(view);

        // Loading comes after initImages: the callback overwrites the action and image tags of
        // filled slots and leaves the ACTION_EMPTY tags on the rest.
        loadImagesUser();
        return rootView;
    }

    /**
     * Resets every slot to empty, with its 1-based position tag and this fragment as click
     * listener, then makes slot 1 the upload slot so an owner with no photos can still add one. It
     * is also used to clear the grid before a reload after a delete. The local counter shadows the
     * position field, which it leaves unchanged.
     */
    private void initImages() {
        int position = 1;
        for (ImageView imageView : imageViewList){
            imageView.setTag(R.string.profile_photo_position, position);
            imageView.setTag(R.string.profile_photo_action, ACTION_EMPTY);
            imageView.setOnClickListener(this);
            imageView.setImageDrawable(null);
            position++;
        }
        // Slot 1 gets the upload action even for another user's grid; when that user has photos,
        // the load callback replaces it with the first photo.
        ImageView firstImageView = imageViewList.get(0);
        firstImageView.setTag(R.string.profile_photo_position, 1);
        firstImageView.setTag(R.string.profile_photo_action, ACTION_NEW_PHOTO);
        firstImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.upload_image));
    }

    /**
     * Chooses the owner, then requests their photos asynchronously; all grid changes happen in the
     * listener.
     */
    private void loadImagesUser() {
        //Verify if is other profile in order to see their photos, or verify if is my profile editable
        if (getActivity().getIntent().hasExtra("TransactionId")) {
            thirdUser = true;
            String transactionId = getActivity().getIntent().getExtras().getString("TransactionId");
            // The transaction is looked up in the cached search results. If it is not found, the
            // signed-in user's photos are shown while thirdUser stays true.
            Transaction mTransaction = ApplicationDataController.getInstance().getSearchHash().get(transactionId);
            if (mTransaction != null) {
                mLocalUser = mTransaction.getCreatedBy();
            } else {
                mLocalUser = ApplicationDataController.getInstance().getLocalUser();
            }
        } else {
            thirdUser = false;
            mLocalUser = ApplicationDataController.getInstance().getLocalUser();
        }


        ImageUserController
                .getAllImageUser(mLocalUser.getId(), new ImageUserController.onGetAllImagesUserListener() {
                    @Override
                    public void onGetAllImagesUserEvent(List<ImageUser> imagesUser) {
                        // The list can arrive after the user has left the screen.
                        if (!isAdded()) {
                            return;
                        }
                        // Local 0-based index, separate from the position field.
                        int position = 0;
                        // && binds tighter than ||, so the grid is filled when the list is
                        // non-empty or when the viewer is the owner; only another user with no
                        // photos reaches the empty-state branch.
                        if (imagesUser != null && imagesUser.size() != 0 || !thirdUser) {
                            for (ImageUser imageUser : imagesUser) {
                                ImageView imageView = imageViewList.get(position);
                                // Each image is fetched with the application context and resized
                                // to 600 pixels wide, with a height of 0 keeping the aspect ratio.
                                Picasso.with(MainApp.getInstance().getApplicationContext()).
                                        load(imageUser.getImageUrl())
                                        .placeholder(R.drawable.loading_image)
                                        .resize(600, 0)

                                        .into(imageView);
                                // After these tags a tap opens this photo; the stored ImageUser is
                                // read back by onClick and by the update flow.
                                imageView.setTag(R.string.profile_photo_action, ACTION_PHOTO);
                                imageView.setTag(R.string.profile_photo_image_user, imageUser );
                                position++;
                            } if (position < maxPhotos && !thirdUser){
                                ImageView imageView = imageViewList.get(position);
                                imageView.setTag(R.string.profile_photo_action, ACTION_NEW_PHOTO);
                                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.upload_image));
                            }
                            progressLayout.setVisibility(View.GONE);
                        } else {
                            layout_no_images.setVisibility(View.VISIBLE);
                            layout_images.setVisibility(View.GONE);
                            getActivity().setProgressBarIndeterminateVisibility(false);
                            progressLayout.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onGetAllImagesUserError(String error) {
                        // On error an owner keeps the grid with slot 1 ready for upload, while
                        // another user sees the empty-state layout.
                        if (thirdUser){
                            layout_no_images.setVisibility(View.VISIBLE);
                            layout_images.setVisibility(View.GONE);
                        }
                        progressLayout.setVisibility(View.GONE);
                    }
                });
    }



    /**
     * On the first upload attempt this shows the tutorial dialog, and the flow then continues from
     * the dialog's button. Later attempts go straight to takePhoto.
     */
    private void takeNewPhoto() {
        //Check if it is the first time that user see it, new version or fresh app installation
        String isFirstPhoto = MainApp.getInstance().getApplicationContext().getString(R.string.isFirstProfilePhoto);
        SharedPreferences sharedPref = MainApp.getInstance().getApplicationContext()
                .getSharedPreferences(isFirstPhoto, Context.MODE_PRIVATE);

        // The same string names both the preference file and the key; a missing key defaults to
        // true, meaning first time.
        boolean firstTimePhoto = sharedPref.getBoolean(isFirstPhoto, true);

        if (firstTimePhoto) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(isFirstPhoto, false );
            // The flag is cleared before the dialog opens, so closing the dialog without its
            // button still skips it next time.
            editor.apply();

            openPhotoAlertDialog();
        } else{
            takePhoto();
        }
    }

    /**
     * From API 23 the storage permission is checked at run time. If it is missing, the answer
     * arrives in onRequestPermissionsResult, which opens the picker when it is granted; otherwise
     * the image picker starts at once with SELECT_PHOTO.
     */
    private void takePhoto(){
        if (Build.VERSION.SDK_INT >= 23)   {
            int readStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

            } else {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);

            }

        } else{
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        }
    }

    /**
     * Receive the permissions request result
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // A denied or cancelled request does nothing, and the user must tap the upload slot
            // again.
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    // permission was granted, open the photo picker
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, SELECT_PHOTO);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            // The picked image URI is handed over through MainApp rather than the intent, and the
            // comment screen's result returns to the REQUEST_IMAGE_USER_COMMENT branch.
            case (SELECT_PHOTO):
                if (resultCode == getActivity().RESULT_OK) {
                    Uri imageUri = data.getData();
                    ((MainApp) getActivity().getApplication())
                            .setCurrentImageUserUri(imageUri);

                    Intent intent = new Intent(getActivity(), ImageUserCommentActivity.class);
                    startActivityForResult(intent, REQUEST_IMAGE_USER_COMMENT);
                }
                break;
            // Result codes other than 1, 3 and 4, including a cancel, leave the grid as it is.
            case (REQUEST_IMAGE_USER_COMMENT):
                if (resultCode == 1) { //New photo
                    progressLayout.setVisibility(View.VISIBLE);

                    // The new photo's key comes back in the imageUserKey extra and is fetched to
                    // get its URL.
                    String keyNewImage = data.getStringExtra("imageUserKey");
                    ImageUserController
                            .getImageUser(keyNewImage, new ImageUserController.onInsertUpdatePhotoListener() {
                                @Override
                                public void onInsertPhotoEvent(ImageUser imageUser) {
                                        // The tapped slot is taken to be the upload slot: the
                                        // photo goes there, position moves on by one and the next
                                        // slot gets the upload icon. For example, tapping slot 3
                                        // fills index 2, position becomes 4 and index 3 becomes
                                        // the upload slot. After slot 9 position is 10, so no new
                                        // upload slot is made.
                                        ImageView imageView = imageViewList.get(position-1);
                                        Picasso.with(MainApp.getInstance().getApplicationContext()).
                                                load(imageUser.getImageUrl())
                                                .placeholder(R.drawable.loading_image)
                                                .resize(600, 0)
                                                .into(imageView);
                                        imageView.setTag(R.string.profile_photo_action, ACTION_PHOTO);
                                        imageView.setTag(R.string.profile_photo_image_user, imageUser );
                                        position++;
                                    if (position <= maxPhotos ){
                                        ImageView imageViewNew = imageViewList.get(position-1);
                                        imageViewNew.setTag(R.string.profile_photo_action, ACTION_NEW_PHOTO);
                                        imageViewNew.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.upload_image));
                                    }

                                    progressLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onInsertPhotoError(String error) {
                                    progressLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onUpdatePhotoError(String error) {
                                    //Event not used in this use case
                                }
                            });
                } else if (resultCode == 3){ //Update
                    progressLayout.setVisibility(View.VISIBLE);

                    // The photo in the tapped slot is fetched again by its id; only its stored
                    // ImageUser tag is replaced, and the picture shown is not reloaded.
                    ImageUser selectedImageUser = (ImageUser) imageViewList.get(position-1).getTag(R.string.profile_photo_image_user);
                    String keyNewImage = selectedImageUser.getId();

                    ImageUserController
                            .getImageUser(keyNewImage, new ImageUserController.onInsertUpdatePhotoListener() {
                                @Override
                                public void onInsertPhotoEvent(ImageUser imageUser) {

                                    ImageView imageView = imageViewList.get(position - 1);
                                    //Change image asigned
                                    imageView.setTag(R.string.profile_photo_image_user, imageUser);
                                    progressLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onInsertPhotoError(String error) {
                                    progressLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onUpdatePhotoError(String error) {
                                    //Event not used in this use case
                                }
                            });
                } else if (resultCode == 4){ //Delete
                    // Every slot is cleared and the list requested again, so the remaining photos
                    // are laid out from slot 1.
                    initImages();
                    loadImagesUser();
                }
                break;
        }
    }

    /**
     * Shows the tutorial, and its accept button resumes the flow through takePhoto.
     */
    private void openPhotoAlertDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ProfilePhotoTutorialDialog dialogFragment = new ProfilePhotoTutorialDialog();
        dialogFragment.show(fm, "PopupProfilePhotos");
        dialogFragment.setCallback(new ProfilePhotoTutorialDialog.ProfilePhotoDialogAction() {
            @Override
            public void onButtonClicked() {
                takePhoto();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The position is read from the tapped view's tag and kept in the field for
        // onActivityResult; a slot tagged ACTION_EMPTY matches neither branch and does nothing.
        position = (Integer) view.getTag(R.string.profile_photo_position);
        ImageView imageView = imageViewList.get(position-1);
        int action  = (Integer) imageView.getTag(R.string.profile_photo_action);

        if (action == ACTION_NEW_PHOTO){
            takeNewPhoto();
        } else if (action == ACTION_PHOTO){
            // The selected photo is passed through MainApp, and the extras carry Edition and
            // whether the viewer is the owner (MyUser).
            ImageUser imageUser = (ImageUser ) imageView.getTag(R.string.profile_photo_image_user);
            ((MainApp) getActivity().getApplication())
                    .setCurrentImageUserSelected(imageUser);

            Intent intent = new Intent(getActivity(), ImageUserCommentActivity.class);
            intent.putExtra("Edition", true);
            intent.putExtra("MyUser", !thirdUser);
            startActivityForResult(intent, REQUEST_IMAGE_USER_COMMENT);

        }
    }
}
