package com.zenmelor.app.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.zenmelor.app.R;
import com.zenmelor.app.controllers.ApplicationDataController;
import com.zenmelor.app.controllers.ImageUserController;
import com.zenmelor.app.model.ImageUser;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

/**
 * Photo of a profile with its comment. Without extras it shows the image picked in
 * ProfilePhotosFragment (MainApp's current image uri) and saving uploads it as a new photo. With
 * "Edition" it shows MainApp's selected photo: on the user's own profile ("MyUser") the comment can
 * be saved and the photo deleted, on another profile it is only shown. The result codes are the
 * ones ProfilePhotosFragment reads: 1 with "imageUserKey" for a new photo, 3 for an update and 4
 * for a delete.
 */
public class ImageUserCommentActivity extends AppCompatActivity {

    private static final String EDITION = "Edition";
    private static final String MY_USER = "MyUser";
    private static final String IMAGE_USER_KEY = "imageUserKey";
    private static final int RESULT_NEW_PHOTO = 1;
    private static final int RESULT_UPDATED_PHOTO = 3;
    private static final int RESULT_DELETED_PHOTO = 4;

    private EditText mCommentText;
    private Button mSaveButton;
    private Button mDeleteButton;
    private ProgressBar mProgressBar;

    private ImageUser mImageUser;
    private Uri mImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_user_comment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ImageView imageView = (ImageView) findViewById(R.id.image_user);
        mCommentText = (EditText) findViewById(R.id.image_user_comment);
        mSaveButton = (Button) findViewById(R.id.btn_save_photo);
        mDeleteButton = (Button) findViewById(R.id.btn_delete_photo);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        MainApp app = (MainApp) getApplication();
        if (getIntent().getBooleanExtra(EDITION, false)) {
            mImageUser = app.getCurrentImageUserSelected();
            Picasso.with(this)
                    .load(mImageUser.getImageUrl())
                    .placeholder(R.drawable.loading_image)
                    .resize(600, 0)
                    .into(imageView);
            mCommentText.setText(mImageUser.getCopy());

            if (getIntent().getBooleanExtra(MY_USER, false)) {
                mDeleteButton.setVisibility(View.VISIBLE);
            } else {
                // Another user's photo: only shown.
                mCommentText.setEnabled(false);
                mSaveButton.setVisibility(View.GONE);
            }
        } else {
            mImageUri = app.getCurrentImageUserUri();
            Picasso.with(this)
                    .load(mImageUri)
                    .placeholder(R.drawable.loading_image)
                    .resize(600, 0)
                    .into(imageView);
        }

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons stay disabled while the request runs, so a photo is not sent twice.
                setWorking(true);
                if (mImageUser == null) {
                    uploadPhoto();
                } else {
                    updatePhoto();
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setWorking(true);
                deletePhoto();
            }
        });
    }

    /**
     * The file goes to storage first, then the record with its url, name and comment is created.
     */
    private void uploadPhoto() {
        final User localUser = ApplicationDataController.getInstance().getLocalUser();
        final String comment = mCommentText.getText().toString().trim();

        ImageUserController.uploadImage(mImageUri, localUser, new ImageUserController.onUploadUserImageListener() {
            @Override
            public void onError(String message) {
                showError(message);
            }

            @Override
            public void onSuccess(String downloadUrl, String filename) {
                ImageUser imageUser = new ImageUser();
                imageUser.setCopy(comment);
                imageUser.setImageName(filename);
                imageUser.setImageUrl(downloadUrl);
                imageUser.setUserId(localUser.getId());

                ImageUserController.create(imageUser, new ImageUserController.onInsertUpdatePhotoListener() {
                    @Override
                    public void onInsertPhotoEvent(ImageUser imageUser) {
                        Intent data = new Intent();
                        data.putExtra(IMAGE_USER_KEY, imageUser.getId());
                        setResult(RESULT_NEW_PHOTO, data);
                        finish();
                    }

                    @Override
                    public void onInsertPhotoError(String message) {
                        showError(message);
                    }

                    @Override
                    public void onUpdatePhotoError(String message) {
                        showError(message);
                    }
                });
            }
        });
    }

    private void updatePhoto() {
        mImageUser.setCopy(mCommentText.getText().toString().trim());
        ImageUserController.update(mImageUser, new ImageUserController.onInsertUpdatePhotoListener() {
            @Override
            public void onInsertPhotoEvent(ImageUser imageUser) {
                setResult(RESULT_UPDATED_PHOTO);
                finish();
            }

            @Override
            public void onInsertPhotoError(String message) {
                showError(message);
            }

            @Override
            public void onUpdatePhotoError(String message) {
                showError(message);
            }
        });
    }

    private void deletePhoto() {
        ImageUserController.deleteImage(mImageUser, new ImageUserController.onDeleteImageListener() {
            @Override
            public void onDeleteSuccess() {
                setResult(RESULT_DELETED_PHOTO);
                finish();
            }

            @Override
            public void onError(String message) {
                showError(message);
            }
        });
    }

    private void setWorking(boolean working) {
        mSaveButton.setEnabled(!working);
        mDeleteButton.setEnabled(!working);
        mProgressBar.setVisibility(working ? View.VISIBLE : View.GONE);
    }

    /**
     * Controller callbacks may come from another thread, so the views are changed on the UI
     * thread.
     */
    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWorking(false);
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.error_occurred) + message,
                        Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves without a result, so the photo grid stays as it is.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
