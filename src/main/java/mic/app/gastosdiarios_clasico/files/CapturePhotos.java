/*
 * Collects up to three photos for an entry, either shot with the camera or picked from the
 * gallery, shows them as thumbnails and in a zoomable dialog, and copies them into a pictures
 * folder when saved. takePhotoFromCamera and takePhotoFromGallery check the camera feature (camera
 * only), the license and the three-photo cap, then the runtime permissions, and finally launch an
 * intent. Results come back through launchers registered on the fragment, or, when built without a
 * fragment, to the activity's own result callbacks under the request codes below. The photos list
 * and fileFromCamera are the shared state between dispatch, result handling, display and saving.
 * setPhotoViews must run before loadPhotos, clearPhotos or showDialogPhoto, which use the views it
 * binds.
 */
package mic.app.gastosdiarios_clasico.files;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios_clasico.ads.RewardedManager;
import mic.app.gastosdiarios_clasico.models.ModelPhoto;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class CapturePhotos {

    /**
     * REQUEST_CAMERA and REQUEST_GALLERY serve both as startActivityForResult codes and as the
     * kind of request passed to the permission and license dialogs; the two permission codes are
     * used only with activity.requestPermissions.
     */
    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_GALLERY = 1002;
    public static final int REQUEST_PERMISSION_CAMERA = 1003;
    public static final int REQUEST_PERMISSION_GALLERY = 1004;

    private static final String TAG = "CAPTURE_PHOTOS";
    private final PurchaseManager purchaseManager;
    private final Context context;
    private final Activity activity;
    private final MediaStoreManager mediaStoreManager;
    private final FileManager fileManager;
    private final CustomDialog customDialog;
    private final Functions functions;
    private ImageView imageView01;
    private ImageView imageView02;
    private ImageView imageView03;
    /**
     * Index into the rotation list of showDialogPhoto (0 to 3), not an angle in degrees; it is
     * reset to 0 each time the dialog opens.
     */
    private int rotate = 0;
    private ActivityResultLauncher<String> requestPermissionCamera;
    private ActivityResultLauncher<String> requestPermissionGallery;
    private ActivityResultLauncher<Intent> requestPhotoFromCamera;
    private ActivityResultLauncher<Intent> requestPhotoFromGallery;
    /**
     * Set by dispatchIntentCamera before the camera app starts and read by attendImageFromCamera
     * when it returns, so the captured image is found through this field rather than through the
     * result intent.
     */
    private File fileFromCamera;
    private LinearLayout layoutPhotos;
    /**
     * Position in this list decides which of the three image views shows a photo. The cap of three
     * is checked only in the two take methods; setPhotos stores the caller's list itself, so later
     * adds, removes and clears change that list too.
     */
    private List<ModelPhoto> photos = new ArrayList<>();
    private Fragment fragment;

    /**
     * Registers no launchers, so every launcher use below is guarded by fragment != null. The
     * context must be an Activity, or the cast throws ClassCastException.
     */
    public CapturePhotos(Context context) {
        activity = (Activity) context;
        this.context = context;
        customDialog = new CustomDialog(context);
        fileManager = new FileManager(context);
        functions = new Functions(context);
        mediaStoreManager = new MediaStoreManager(context);
        purchaseManager = new PurchaseManager(context);
    }

    /**
     * Registers the launchers in the constructor because AndroidX requires
     * registerForActivityResult to be called before the fragment reaches STARTED; building this
     * object later in the fragment's life throws IllegalStateException.
     */
    public CapturePhotos(Context context, Fragment fragment) {
        activity = (Activity) context;
        this.context = context;
        customDialog = new CustomDialog(context);
        fileManager = new FileManager(context);
        functions = new Functions(context);
        this.fragment = fragment;
        mediaStoreManager = new MediaStoreManager(context);
        purchaseManager = new PurchaseManager(context);
        setRequestPermissions();
    }

    private void setRequestPermissions() {

        // The fragment path asks only for CAMERA; on grant it goes straight to the camera intent,
        // on denial the permission dialog is shown for REQUEST_CAMERA.
        requestPermissionCamera = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        dispatchIntentCamera();
                    } else {
                        customDialog.showDialogPermission(REQUEST_CAMERA);
                    }
                });

        requestPermissionGallery = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), isGranted -> {
                    if (isGranted) {
                        dispatchIntentGallery();
                    } else {
                        customDialog.showDialogPermission(REQUEST_GALLERY);
                    }
                });

        // Any non-OK result, such as the user cancelling, only shows the numeric result code in a
        // toast; fileFromCamera keeps its value.
        requestPhotoFromCamera = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        attendImageFromCamera();
                    } else {
                        showToast("result.getResultCode(): " + result.getResultCode());
                    }
                });

        // Cancelled picks or results without data are ignored without any message.
        requestPhotoFromGallery = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        attendImageFromGallery(result.getData());
                    }
                });
    }

    /**
     * Slot indexes 0 to 2 match the order of photos; showDialogPhoto ignores a click on a slot
     * with no photo.
     */
    public void setPhotoViews(View view) {
        imageView01 = view.findViewById(R.id.imageView01);
        imageView02 = view.findViewById(R.id.imageView02);
        imageView03 = view.findViewById(R.id.imageView03);
        layoutPhotos = view.findViewById(R.id.layoutPhotos);
        imageView01.setOnClickListener(v -> showDialogPhoto(0));
        imageView02.setOnClickListener(v -> showDialogPhoto(1));
        imageView03.setOnClickListener(v -> showDialogPhoto(2));
    }

    public void setPhotos(List<ModelPhoto> photos) {
        this.photos = photos;
    }

    /**
     * Empties the list in place, so a list handed in through setPhotos is emptied as well.
     */
    public void clearPhotos() {
        photos.clear();
        layoutPhotos.setVisibility(View.GONE);
        clear(Arrays.asList(imageView01, imageView02, imageView03));
    }

    /**
     * Names are collected in list order, so the string matches the thumbnail order.
     */
    public String getPhotoNames() {
        Log.i(TAG, "getPhotoNames()");
        List<String> list = new ArrayList<>();
        for (ModelPhoto photo : photos) {
            list.add(photo.getName());
        }
        return functions.listToString(list);
    }

    /**
     * Checks run in order: camera feature, then license, then the three-photo cap, and only then
     * permissions.
     */
    public void takePhotoFromCamera() {

        Log.i(TAG, "takePhotoFromCamera()");
        if (!hasCamera()) {
            customDialog.showDialog(R.string.message_information_15, "", R.layout.dialog_information);
            return;
        }

        // An unlicensed user gets the license dialog; watching the rewarded video there resumes at
        // verifyCameraPermissions.
        if (!purchaseManager.isLicensed()) {
            showDialogLicenseRequired(REQUEST_CAMERA);
            return;
        }

        if (photos.size() >= 3) {
            customDialog.showDialog(R.string.message_information_16, "", R.layout.dialog_information);
            return;
        }
        verifyCameraPermissions();
    }

    private void verifyCameraPermissions() {
        // From Android M both CAMERA and WRITE_EXTERNAL_STORAGE must be granted before
        // dispatching; below M permissions are granted at install time, so it dispatches directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermission(Manifest.permission.CAMERA)
                    && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                dispatchIntentCamera();
            } else {
                requestCameraPermissions();
            }
        } else {
            dispatchIntentCamera();
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The fragment path requests only CAMERA through the single-permission launcher, while the
     * activity path requests both permissions and the answer arrives at the activity under
     * REQUEST_PERMISSION_CAMERA.
     */
    private void requestCameraPermissions() {
        if (activity != null) {
            String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (fragment != null) {
                requestPermissionCamera.launch(Manifest.permission.CAMERA);
            } else {
                activity.requestPermissions(permissions, REQUEST_PERMISSION_CAMERA);
            }
        }
    }

    public void takePhotoFromGallery() {
        Log.i(TAG, "takePhotoFromGallery()");
        if (!purchaseManager.isLicensed()) {
            showDialogLicenseRequired(REQUEST_GALLERY);
            return;
        }

        // Same cap of three as the camera path, matching the three image views.
        if (photos.size() >= 3) {
            customDialog.showDialog(R.string.message_information_16, "", R.layout.dialog_information);
            return;
        }
        verifyGalleryPermissions();
    }

    /**
     * Three API bands: M through S_V2 (API 23 to 32) check the external-storage pair; TIRAMISU
     * (33) and later always go through a READ_MEDIA_IMAGES request without checking first, and
     * that request completes as granted if it already was; below M the picker opens directly.
     */
    private void verifyGalleryPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                dispatchIntentGallery();
            } else {
                requestGalleryPermissionsAndroidM();
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestGalleryPermissionsAndroidTiramisu();
        } else {
            dispatchIntentGallery();
        }
    }

    private void requestGalleryPermissionsAndroidM() {
        if (activity != null) {
            if (fragment != null) {
                requestPermissionGallery.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                activity.requestPermissions(permissions, REQUEST_PERMISSION_GALLERY);
            }
        }
    }

    private void requestGalleryPermissionsAndroidTiramisu() {
        if (activity != null) {
            if (fragment != null) {
                requestPermissionGallery.launch(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                String[] permissions = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES
                };
                activity.requestPermissions(permissions, REQUEST_PERMISSION_GALLERY);
            }
        }
    }

    /**
     * Public so the permission result path can call it. The StrictMode call replaces the process
     * VM policy with an empty one, turning off any VM checks set earlier. A missing camera app
     * makes resolveActivity return null and only a toast is shown.
     */
    public void dispatchIntentCamera() {
        Log.i(TAG, "dispatchIntentCamera()");
        if (activity != null) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intentTakePhoto.resolveActivity(context.getPackageManager()) != null) {
                String name = createTimeStamp();
                // The file is named by createTimeStamp in the temporary folder, so two shots in
                // the same second get the same name and path.
                fileFromCamera = new File(fileManager.getFolderTemporary(), name);
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws IllegalArgumentException. With EXTRA_OUTPUT set, the camera
                // app writes the full image to this Uri.
                Uri uri = FileProvider.getUriForFile(context, "mic.app.gastosdiarios_clasico.provider", fileFromCamera);
                Log.i(TAG, "Uri: " + uri);
                intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                if (fragment != null) {
                    requestPhotoFromCamera.launch(intentTakePhoto);
                } else {
                    activity.startActivityForResult(intentTakePhoto, REQUEST_CAMERA);
                }
            } else {
                showToast("intentTakePhoto.resolveActivity(context.getPackageManager()) == null");
            }
        } else {
            showToast("activity is null");
        }
    }

    /**
     * The fragment path launches the pick intent as is; the activity path wraps it in a chooser
     * titled with choose_option.
     */
    public void dispatchIntentGallery() {
        Log.i(TAG, "dispatchIntentGallery()");
        if (activity != null) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            String chooserTitle = context.getString(R.string.choose_option);
            if (fragment != null) {
                requestPhotoFromGallery.launch(pickPhoto);
            } else {
                activity.startActivityForResult(Intent.createChooser(pickPhoto, chooserTitle), REQUEST_GALLERY);
            }
        }
    }

    /**
     * Stores the camera file under its timestamp name and clears fileFromCamera so the same
     * capture is not added twice. Any runtime exception in this block is shown as a toast and the
     * list is not refreshed.
     */
    public void attendImageFromCamera() {
        Log.i(TAG, "attendImageFromCamera()");
        try {
            Uri uri = Uri.fromFile(fileFromCamera);
            photos.add(new ModelPhoto(fileFromCamera.getName(), uri));
            fileFromCamera = null;
            loadPhotos();
        } catch (RuntimeException e) {
            showToast("attendImageFromCamera() " + e.getMessage());
        }
    }

    /**
     * The picked image is copied into the temporary folder under a new timestamp name so
     * saveTempPhotos can later store it like a camera shot. The photo is added even when the
     * source file is missing or the copy fails, keeping the content Uri for display; a null Uri
     * adds nothing but still refreshes the thumbnails.
     */
    public void attendImageFromGallery(Intent data) {
        Log.i(TAG, "attendImageFromGallery()");
        Uri fileUri = data.getData();
        if (fileUri != null) {
            try {
                // If getPath returns null, the File constructor below throws NullPointerException,
                // which the catch turns into a toast without adding the photo.
                String imagePath = mediaStoreManager.getPath(fileUri);
                String name = createTimeStamp();
                File fileTemp = getTempJPG(name);
                File file = new File(imagePath);
                if (file.exists()) {
                    Log.i(TAG, "file found: " + file.getName());
                    if (mediaStoreManager.copyFile(file, fileTemp)) {
                        Log.i(TAG, "file copied successfully: " + fileTemp.getName());
                    } else {
                        showToast(context.getString(R.string.message_attention_21) + "\n" + fileTemp);
                    }
                } else {
                    showToast(context.getString(R.string.message_attention_13) + "\n" + file.getName());
                }
                photos.add(new ModelPhoto(name, fileUri));
            } catch (RuntimeException e) {
                showToast("attendImageFromGallery() " + e.getMessage());
            }
        }
        loadPhotos();
    }

    /**
     * Logs at error level for every message, including the ones that are not errors.
     */
    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Log.e(TAG, "error: " + message);
    }

    /**
     * All three views are cleared and hidden first, then the first min(3, photos.size()) are
     * loaded and shown. With two photos, views 0 and 1 become visible, view 2 stays hidden and the
     * container is shown; photos past the third are never displayed.
     */
    public void loadPhotos() {
        Log.i(TAG, "loadPhotos()");
        List<ImageView> imageViewList = Arrays.asList(imageView01, imageView02, imageView03);
        clear(imageViewList);
        for (int i = 0; i < imageViewList.size(); i++) {
            imageViewList.get(i).setVisibility(View.GONE);
            if (photos.size() >= i + 1) {
                load(photos.get(i), imageViewList.get(i));
                imageViewList.get(i).setVisibility(View.VISIBLE);
            }
        }
        if (photos.isEmpty()) {
            layoutPhotos.setVisibility(View.GONE);
        } else {
            layoutPhotos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gallery photos decode from their Uri; others are looked up by name, first in the temporary
     * folder and then in the pictures folder, so a shot already moved by saveTempPhotos still
     * displays. Any failure leaves the image_not_found drawable.
     */
    private void load(ModelPhoto photo, ImageView imageView) {
        Bitmap bitmap = null;
        if (photo.isFromGallery()) {
            if (photo.getUri() != null) {
                Log.i(TAG, "uri: " + photo.getUri());
                bitmap = mediaStoreManager.getBitmap(photo.getUri());
            }
        } else {
            if (photo.getName() != null) {
                File fileTemp = getTempJPG(photo.getName());
                File file = new File(fileManager.getFolderPictures(), photo.getName());
                if (fileTemp.exists()) {
                    bitmap = mediaStoreManager.getBitmap(Uri.fromFile(fileTemp));
                    Log.i(TAG, "path: " + fileTemp.getPath());
                } else if (file.exists()) {
                    bitmap = mediaStoreManager.getBitmap(Uri.fromFile(file));
                    Log.i(TAG, "path: " + file.getPath());
                } else {
                    Log.i(TAG, "Not found: " + fileTemp.getPath());
                    Log.i(TAG, "Not found: " + file.getPath());
                }
            }
        }
        if (bitmap == null) {
            imageView.setImageResource(R.drawable.image_not_found);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Resource 0 removes the current image; the scale type is reset to CENTER_CROP.
     */
    private void clear(List<ImageView> imageViewList) {
        for (ImageView imageView : imageViewList) {
            imageView.setImageResource(0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Only photos whose name is not yet in the pictures folder are copied, so calling this again
     * skips the ones already saved. Failures are only logged, and the photos list is left as it
     * is.
     */
    public void saveTempPhotos() {
        Log.i(TAG, "saveTempPhotos()");
        for (ModelPhoto photo : photos) {
            String name = photo.getName();
            File file = new File(fileManager.getFolderPictures(), name);
            if (!file.exists()) {
                File fileTemp = getTempJPG(name);
                boolean isCopied;
                // From Android Q the file goes through MediaStore; earlier versions copy it
                // directly and then register it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    isCopied = saveOnPicturesFolder(fileTemp, name);
                } else {
                    isCopied = copyToPicturesFolder(fileTemp, file);
                }
                if (isCopied) {
                    Log.i(TAG, "file saved successfully: " + name + "!");
                } else {
                    Log.i(TAG, "file could not be saved: " + name + "!");
                }
            } else {
                Log.i(TAG, "file: " + name + " already exist in app folder, is not necessary to copy!");
            }
        }
    }

    private boolean saveOnPicturesFolder(File fileTemp, String name) {
        // Inserts the temporary file into the pictures folder through MediaStore
        Log.i(TAG, "saveOnPicturesFolder()");
        // The temporary file is deleted only after a successful insert, so after a failure it
        // stays in place and a later call can retry it.
        if (fileTemp.exists()) {
            String pathPublicFolder = fileManager.getPathFolderPictures() + "/";
            Log.i(TAG, "try to insert: " + pathPublicFolder + name);
            if (mediaStoreManager.insert(fileTemp, pathPublicFolder, name)) {
                fileTemp.delete();
                return true;
            } else {
                showToast(context.getString(R.string.message_attention_21) + "\n" + pathPublicFolder + name);
            }
        } else {
            showToast(context.getString(R.string.message_attention_13) + "\n" + fileTemp.getAbsolutePath());
        }
        return false;
    }

    private boolean copyToPicturesFolder(File fileTemp, File file) {
        // Copies the temporary file into the app's pictures folder
        if (mediaStoreManager.copyFile(fileTemp, file)) {
            // The temporary file is deleted before the insert, so when insert returns false the
            // method returns false even though the copy already sits in the pictures folder; the
            // next saveTempPhotos then skips it because it exists.
            fileTemp.delete();
            return mediaStoreManager.insert(file);
        } else {
            String message = context.getString(R.string.message_drive_09) + "\n" + fileTemp.getAbsolutePath();
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            Log.e(TAG, "Can't copy file: " + fileTemp.getAbsolutePath());
            return false;
        }
    }

    /**
     * Indexes outside the list do nothing. Each tap on the rotate button moves rotate through 0,
     * 1, 2, 3 and back to 0, turning the image to 0, 90, 180 and -90 degrees.
     */
    public void showDialogPhoto(int index) {
        if (index >= 0 && index < photos.size()) {
            String fileName = photos.get(index).getName();
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_view_photo, true);
            customDialog.setTextDialog(R.id.textFileName).setText(fileName);

            View contentDialog = Objects.requireNonNull(dialog.getWindow())
                    .getDecorView()
                    .findViewById(android.R.id.content);
            Theme theme = new Theme(context, contentDialog);

            ImageButton imageRotate = dialog.findViewById(R.id.imageRotate);
            theme.changeDrawableColor(imageRotate, theme.getTextColor());

            List<Integer> listRotate = new ArrayList<>(Arrays.asList(0, 90, 180, -90));
            PhotoView photoView = dialog.findViewById(R.id.photoView);
            Button buttonDelete = customDialog.setButtonDialog(R.id.buttonDelete);
            Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
            rotate = 0;
            imageRotate.setOnClickListener(v -> {
                if (rotate >= 3) {
                    rotate = 0;
                } else {
                    rotate = rotate + 1;
                }
                Log.i(TAG, "rotate: " + rotate);
                photoView.setRotationTo(listRotate.get(rotate));
            });

            // The bitmap is loaded on the first pre-draw, once the PhotoView has been laid out.
            // The listener removes itself so loading runs once, and returning false cancels only
            // that drawing pass; the new image is drawn on the next frame.
            photoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final ViewTreeObserver viewTreeObserver = photoView.getViewTreeObserver();
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnPreDrawListener(this);
                    }
                    load(photos.get(index), photoView);
                    return false;
                }
            });

            // Deleting removes the temporary file and the list entry, then redraws the thumbnails,
            // so later photos shift down one slot. A copy already in the pictures folder is not
            // touched.
            buttonDelete.setOnClickListener(v -> {
                deleteTempImage(index);
                loadPhotos();
                dialog.dismiss();
            });

            buttonClose.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * The index must still be valid; it is only range-checked when the dialog opens. For gallery
     * photos this also removes the temporary copy made by attendImageFromGallery.
     */
    private void deleteTempImage(int index) {
        ModelPhoto photo = photos.get(index);
        if (photo.getName() != null) {
            File fileTemp = getTempJPG(photo.getName());
            if (fileTemp.exists()) {
                fileTemp.delete();
            }
        }
        photos.remove(index);
    }

    /**
     * FEATURE_CAMERA_ANY is true for a front, back or external camera.
     */
    private boolean hasCamera() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private String createTimeStamp() {
        // The pattern gives year, month, day, an underscore, then hours, minutes and seconds in
        // the default time zone, with .jpg appended.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return dateFormat.format(new Date()) + ".jpg";
    }

    /**
     * The photo name is the only key linking capture, gallery copy, display, saving and deletion,
     * since each of them rebuilds this path from it.
     */
    private File getTempJPG(String name) {
        return new File(fileManager.getFolderTemporary(), name);
    }

    /**
     * Offers either the purchase screen or a rewarded video as a way past the license check. The
     * video link starts disabled with a progress text and is handed to RewardedManager together
     * with the link color. A granted reward resumes the permission step for that request; a
     * request that is neither camera nor gallery does nothing, and a reward not earned shows
     * rewarded_not_seen_2.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogLicenseRequired(int request) {
        //Purchase License Information
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_require, false);
        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);

        TextView textBenefits = dialog.findViewById(R.id.textBenefits);
        TextView textVideo = dialog.findViewById(R.id.textWatchVideo);
        textVideo.setText(R.string.message_progress_07);
        textVideo.setEnabled(false);

        RewardedManager rewardedManager = new RewardedManager(context, isRewarded -> {
            if (isRewarded) {
                if (request == REQUEST_CAMERA) {
                    verifyCameraPermissions();
                }
                if (request == REQUEST_GALLERY) {
                    verifyGalleryPermissions();
                }
            } else {
                customDialog.showDialog(R.string.rewarded_not_seen_2, "", R.layout.dialog_information);
            }
        });
        // Taken from the benefits text so the video link uses the same color.
        int colorLink = textBenefits.getCurrentTextColor();
        rewardedManager.requestRewardedAd(R.string.id_rewarded_take_photo, textVideo, colorLink);

        textBenefits.setOnClickListener(v -> {
            // The dialog is dismissed before the purchase screen starts, which then opens with the
            // bottom_in and fade_out animations.
            dialog.dismiss();
            activity.startActivity(new Intent(context, ActivityLicensePurchase.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        textVideo.setOnClickListener(v -> {
            // Dismissing first keeps the dialog from staying under the ad; the outcome arrives
            // through the callback given to RewardedManager.
            dialog.dismiss();
            rewardedManager.showRewardedAd();
        });

        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
    }
}
