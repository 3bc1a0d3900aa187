/*
 * Manages user photos in two places: image files in Firebase Storage under a folder named by the
 * user id, and metadata records under the "imagesUser" database node. uploadImage stores the file
 * and returns its download URL and file name. create and update write the metadata record and then
 * read it back through getImageUser, which reports to onInsertUpdatePhotoListener. getAllImageUser
 * lists one user's records, and deleteImage removes both the stored file and its record. Every
 * read builds an ImageUserDTO from the snapshot, and it accepts timestamps stored either as
 * numbers or as numeric strings.
 */
package com.zenmelor.app.controllers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenmelor.app.model.ImageUser;
import com.zenmelor.app.model.User;
import com.zenmelor.app.ui.application.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageUserController {
    /**
     * Storage root taken from the application's storage instance at class load; files live at
     * <userId>/<fileName> below it.
     */
    private static final StorageReference storageRef = MainApp.getInstance().getFirebaseStorageRef().getReference();
    private static final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
    /**
     * Error text that the single and list reads both send when nothing is found.
     */
    public static final String NO_EXIST = "No existing user";

    /**
     * Crear registro imagen usuario
     */
    public static void create(ImageUser imageUser, final onInsertUpdatePhotoListener listener) {
        DatabaseReference userRef = ref.child("imagesUser");

        Map<String, Object> userData = new HashMap<>();

        // A new record gets createdAt and updatedAt set to the current time, ignoring any dates on
        // the given ImageUser.
        userData.put("copy",imageUser.getCopy());
        userData.put("createdAt",new Date().getTime());
        userData.put("imageName",imageUser.getImageName());
        userData.put("imageUrl",imageUser.getImageUrl());
        userData.put("updatedAt",new Date().getTime());
        userData.put("userId", imageUser.getUserId());

        // push creates a child with a new unique key, and the record is written there.
        DatabaseReference newImageUser = userRef.push();
        newImageUser.setValue(userData);

        // The read-back starts right after setValue is issued, so the listener receives the stored
        // record through onInsertPhotoEvent, or NO_EXIST if the read sees no children.
        getImageUser(newImageUser.getKey(), listener);

    }
    /**
     * Actualizar registro imagen usuario
     */
    public static void update(ImageUser imageUser, final onInsertUpdatePhotoListener listener) {

        // Builds the full record, keeping the original createdAt and stamping updatedAt with the
        // current time.
        Map<String, Object> imageUserData = getImageUserData(imageUser);

        Map<String, Object> childUpdates = new HashMap<>();
        // The map replaces the whole record at /imagesUser/<id>, so fields it does not contain are
        // removed from it.
        childUpdates.put("/imagesUser/" + imageUser.getId(), imageUserData);
        ref.updateChildren(childUpdates);


        // An update reports through onInsertPhotoEvent as well, the same callback that create
        // uses.
        getImageUser(imageUser.getId(), listener);

    }

    private static Map<String, Object> getImageUserData(ImageUser imageUser) {
        Map<String, Object> userData = new HashMap<>();

        userData.put("copy",imageUser.getCopy());
        // The ImageUser must carry a createdAt date, because getTime is called on it directly.
        userData.put("createdAt",imageUser.getCreatedAt().getTime());
        userData.put("imageName",imageUser.getImageName());
        userData.put("imageUrl",imageUser.getImageUrl());
        userData.put("updatedAt",new Date().getTime());
        userData.put("userId", imageUser.getUserId());

        return userData;
    }

    public static void getImageUser(String key, final onInsertUpdatePhotoListener listener) {
        // Reads the single record stored under the given key.
        DatabaseReference statusRef = ref.child("imagesUser").child(key);
        Query queryRef = statusRef.orderByKey();
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing record has zero children and produces NO_EXIST.
                if (dataSnapshot.getChildrenCount() > 0) {
                    ImageUser imageUser = getImageUserFromDTO(new ImageUserDTO(dataSnapshot));
                    listener.onInsertPhotoEvent(imageUser);
                } else {
                    listener.onInsertPhotoError(NO_EXIST);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onInsertPhotoError(databaseError.getMessage());
            }
        });
    }

    public static void getAllImageUser(String userId, final onGetAllImagesUserListener listener){
        // Filters imagesUser down to the records whose userId child equals the given id, with no
        // limit on the count.
        Query queryRef = ref.child("imagesUser").orderByChild("userId").equalTo(userId);
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getChildrenCount() > 0) {
                    ArrayList<ImageUser> imagesUserList = new ArrayList<>();
                    Iterator<DataSnapshot> index = dataSnapshot.getChildren().iterator();
                    // The iterator advances once per pass, up to the child count of the same
                    // snapshot.
                    for (int i = 0; i < dataSnapshot.getChildrenCount(); i++) {
                        DataSnapshot dataImageUser = index.next();
                        ImageUser imageUser = getImageUserFromDTO(new ImageUserDTO(dataImageUser));
                        imagesUserList.add(imageUser);
                    }
                    listener.onGetAllImagesUserEvent(imagesUserList);
                } else {
                    // A user with no images gets NO_EXIST instead of an empty list.
                    listener.onGetAllImagesUserError(NO_EXIST);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGetAllImagesUserError(databaseError.getMessage());
            }
        });
    }

    /**
     * Eliminar imagen del usuario
     */
    public static void deleteImage(ImageUser imageUser, final onDeleteImageListener listener) {
        // Uses the same <userId>/<imageName> path that uploadImage creates, so imageName must be
        // the filename that the upload returned.
        StorageReference userRef = storageRef.child(imageUser.getUserId()).child(imageUser.getImageName());
        // The outcome of the storage delete is not observed; the listener reports only the
        // database removal.
        userRef.delete();
        ref.child("imagesUser").child(imageUser.getId()).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // A null error means the record was removed.
                if (databaseError == null) {
                    listener.onDeleteSuccess();
                } else {
                    listener.onError(databaseError.getMessage());
                }
            }
        });
    }

    public static void uploadImage(Uri uri, User user, final onUploadUserImageListener listener) {
        // The name joins the user id, the current milliseconds and ".jpg"; for example, user "u1"
        // at 1500 ms gives "u11500.jpg".
        final String filename = user.getId() + new Date().getTime() + ".jpg";

        final StorageReference userRef = storageRef.child(user.getId()).child(filename);

        try {
            // Decodes the image behind the content URI; an IOException here leads to the catch
            // branch.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(MainApp.getInstance().getContentResolver(), uri);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encodes the image as JPEG at quality 90 in memory, and those bytes are what gets
            // uploaded.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

            UploadTask uploadTask = userRef.putBytes(out.toByteArray());
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Passes the download URL and the generated filename, which deleteImage later
                    // needs as imageName.
                    listener.onSuccess(taskSnapshot.getDownloadUrl().toString(), filename);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    listener.onError(e.getMessage());
                }
            });

        } catch (IOException e) {
            // Only an IOException from decoding lands here; the upload then keeps the same .jpg
            // filename without re-encoding the file.
            e.printStackTrace();
            // Fall back to uploading the original file when the bitmap cannot be decoded
            UploadTask uploadTask = userRef.putFile(uri);
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    // Reports the same pair of values as the main path, so callers handle both
                    // branches alike.
                    listener.onSuccess(taskSnapshot.getDownloadUrl().toString(), filename);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    listener.onError(e.getMessage());
                }
            });
        }
    }

    /**
     * Copies each DTO field into a new ImageUser; timestamps absent from the record stay null.
     */
    private static ImageUser getImageUserFromDTO(ImageUserDTO imageUserDTO) {
        ImageUser imageUser = new ImageUser();
        imageUser.setId(imageUserDTO.id);
        imageUser.setCopy(imageUserDTO.copy);
        imageUser.setCreatedAt(imageUserDTO.createdAt);
        imageUser.setImageName(imageUserDTO.imageName);
        imageUser.setImageUrl(imageUserDTO.imageUrl);
        imageUser.setUpdatedAt(imageUserDTO.updatedAt);
        imageUser.setUserId(imageUserDTO.userId);
        return imageUser;
    }

    /**
     * DTO Class
     */
    public static class ImageUserDTO {
        private String id;
        private String copy;
        /**
         * Stays null when the record has no createdAt child.
         */
        private Date createdAt;
        private String imageName;
        private String imageUrl;
        private Date updatedAt;
        private String userId;

        /**
         * Fills every field from the snapshot at construction, using the snapshot key as the id.
         */
        public ImageUserDTO(DataSnapshot dataUser) {
            initUser(dataUser);
        }

        private void initUser(DataSnapshot dataUser) {
            id = dataUser.getKey();
            // A record without copy leaves this null.
            copy = dataUser.child("copy").getValue(String.class);
            // Timestamps may be stored either as strings or as numbers
            if (dataUser.child("createdAt").getValue(Object.class) != null) {
                // A string timestamp is parsed as milliseconds, so "1500" becomes a Date at 1500
                // ms; a non-numeric string throws NumberFormatException.
                if (dataUser.child("createdAt").getValue() instanceof String) {
                    createdAt = new Date(getDate(dataUser.child("createdAt").getValue(String.class)));
                } else {
                    createdAt = new Date(dataUser.child("createdAt").getValue(long.class));
                }
            }
            imageName = dataUser.child("imageName").getValue(String.class);
            imageUrl = dataUser.child("imageUrl").getValue(String.class);
            // updatedAt follows the same rule as createdAt: absent stays null, a string is parsed,
            // and a number is read as a long.
            if (dataUser.child("updatedAt").getValue(Object.class) != null) {
                if (dataUser.child("updatedAt").getValue() instanceof String) {
                    updatedAt = new Date(getDate(dataUser.child("updatedAt").getValue(String.class)));
                } else {
                    updatedAt = new Date(dataUser.child("updatedAt").getValue(long.class));
                }
            }
            userId = dataUser.child("userId").getValue(String.class);
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Parses a decimal string into a long of milliseconds.
         */
        public long getDate(String date) {
            return Long.parseLong(date);
        }

        public String getCopy() {
            return copy;
        }

        public void setCopy(String copy) {
            this.copy = copy;
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
        }

        public String getImageName() {
            return imageName;
        }

        public void setImageName(String imageName) {
            this.imageName = imageName;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public Date getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }


    /**
     * Serves both create and update; each ends in getImageUser, which calls only
     * onInsertPhotoEvent or onInsertPhotoError.
     */
    public interface onInsertUpdatePhotoListener {
        void onInsertPhotoError(String message);

        void onInsertPhotoEvent(ImageUser imageUser);

        void onUpdatePhotoError(String message);
    }

    public interface onGetAllImagesUserListener {
        void onGetAllImagesUserError(String message);
        /**
         * Receives one user's images in the order of the query results.
         */
        void onGetAllImagesUserEvent(List<ImageUser> imagesUser);
    }
    public interface onDeleteImageListener {
        /**
         * Called once the database record is removed, whatever happened to the storage delete.
         */
        void onDeleteSuccess();

        void onError(String message);
    }

    public interface onUploadUserImageListener {
        void onError(String message);

        /**
         * Receives the public download URL and the stored filename, which is later needed as
         * imageName to delete the file.
         */
        void onSuccess(String downloadUrl, String filename);
    }
}
