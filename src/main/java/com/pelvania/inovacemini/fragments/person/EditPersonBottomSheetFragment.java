/*
 * Edits a stored person in a bottom sheet. It loads the record whose id SharedPrefManager holds as
 * selected, fills the three text fields and the image view, and lets the user replace the photo
 * from the gallery or the camera. On update it writes the edited record back through a
 * PersonDBHelper task with the "update" action. The bitmap field is shared state: onViewCreated
 * seeds it from the stored bytes, onActivityResult replaces it with a picked or captured picture,
 * and the update click saves whatever it holds at that moment. Camera use may first need a
 * permission request, answered in onRequestPermissionsResult.
 */
package com.pelvania.inovacemini.fragments.person;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.AppUtil;
import com.pelvania.inovacemini.common.utils.ImageUtils;
import com.pelvania.inovacemini.common.utils.SharedPrefManager;
import com.pelvania.inovacemini.common.utils.ToastUtil;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.database.interfaces.PersonListener;
import com.pelvania.inovacemini.model.Person;

import java.io.IOException;

public class EditPersonBottomSheetFragment extends BottomSheetDialogFragment {
    private EditText nameEditText, employeeIdEditText, designationEditText;
    private Button updatePersonButton;
    private Person person;
    /**
     * Current photo. It is saved as the person's image only when update is tapped, so a newly
     * picked photo is lost if the sheet closes any other way.
     */
    protected Bitmap bitmap = null;
    protected ImageView imageView;
    /**
     * These codes tell the three round trips apart in onActivityResult and
     * onRequestPermissionsResult, so they must stay distinct.
     */
    private static final int IMAGE_REQ = 111, CAMERA_PERMISSION_REQ = 112, CAMERA_REQ = 113;
    /**
     * Passed to every PersonDBHelper created on update so the caller hears about the result; set
     * it through setPersonListener before the user can tap update.
     */
    protected PersonListener personListener;

    public static EditPersonBottomSheetFragment getInstance() {
        return new EditPersonBottomSheetFragment();
    }

    public void setPersonListener(PersonListener personListener) {
        this.personListener = personListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        AppUtil.setActivityContext(getActivity(), getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_person_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, final Bundle savedInstanceState) {
        nameEditText = view.findViewById(R.id.name_edit_person_edt_txt);
        employeeIdEditText = view.findViewById(R.id.employee_id_edit_person_edt_txt);
        designationEditText = view.findViewById(R.id.employee_designation_edit_person_edt_txt);

        // Reads the record for the id saved as selected; the lines below dereference it, so a
        // valid id must be selected before this sheet is shown.
        person = PersonDBHelper.getPersonById(getContext(), SharedPrefManager.getSelectedPersonId());
        bitmap = ImageUtils.getBitmapFromByteArray(person.image);
        nameEditText.setText(person.name);
        employeeIdEditText.setText(person.employee_id);
        designationEditText.setText((String.valueOf(person.designation)));

        imageView = view.findViewById(R.id.image_edit_person_imageview);

        // A record without image bytes shows the default profile drawable; otherwise the bitmap
        // decoded above is shown.
        if(person.image==null) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.default_profile_picture));
        } else {
            imageView.setImageBitmap(bitmap);
        }

        setPhotoPicker();

        updatePersonButton = view.findViewById(R.id.update_person_btn);
        updatePersonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                // Name and designation are required: the first empty one of them shakes and
                // nothing is saved. Employee id may be left empty.
                if (nameEditText.getText().toString()==null || nameEditText.getText().toString().isEmpty()) {
                    nameEditText.startAnimation(shake);
                } else if (designationEditText.getText().toString()==null || designationEditText.getText().toString().isEmpty()) {
                    designationEditText.startAnimation(shake);
                } else {
                    try {
                        person.name = nameEditText.getText().toString();
                        person.employee_id = employeeIdEditText.getText().toString();
                        person.designation = designationEditText.getText().toString();
                        // Whatever bitmap holds now (the original, a gallery pick or a camera
                        // thumbnail) is converted back to bytes and overwrites the stored image.
                        person.image = ImageUtils.getByteArrayFromBitmap(bitmap);

                        PersonDBHelper personDBHelper = new PersonDBHelper(getContext(), personListener);
                        // Starts the update with the action string "update" and the changed
                        // person; completion is reported to personListener, not here.
                        personDBHelper.execute("update", person);

                        // The sheet closes as soon as the update has been started, without waiting
                        // for it to finish.
                        getDialog().dismiss();
                        dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showErrorToast(getContext(), "Failed to Edit Person");
                    }
                }
            }
        });
    }

    /**
     * Tapping the photo offers Select Photo and Take Photo; onActivityResult shows the result.
     */
    protected void setPhotoPicker() {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("What do you want?");
                builder.setPositiveButton("Select Photo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectImage();
                    }
                });
                builder.setNeutralButton("Take Photo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        takePhoto();
                    }
                });
                builder.create().show();
            }
        });
    }

    private void selectImage() {
        Intent chooseImage = new Intent();
        // Asks for JPEG content only; the chosen item's Uri comes back to onActivityResult under
        // IMAGE_REQ.
        chooseImage.setType("image/jpeg");
        chooseImage.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(chooseImage, IMAGE_REQ);
    }

    private void takePhoto() {
        // Without camera permission the request is made first, and the capture is launched from
        // onRequestPermissionsResult if granted; with permission it starts at once.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQ);

        } else {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQ);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQ) {
            // grantResults is empty when the permission request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showSuccessToast(getContext(), "Camera permission granted");
                // The capture result arrives in onActivityResult under CAMERA_REQ, the same path
                // as a direct takePhoto call.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQ);
            } else {
                ToastUtil.showErrorToast(getContext(), "Camera permission denied");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery branch needs an OK result and a non-null intent, because the content Uri is
        // read from it.
        if (requestCode == IMAGE_REQ && resultCode == Activity.RESULT_OK && data!=null) {
            Uri path = data.getData();
            try {
                // The full-size decoded image is kept in bitmap for saving, while Glide displays
                // it centre-cropped at 150 by 150 pixels with the default picture as placeholder.
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), path);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                RequestOptions options = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.default_profile_picture)
                        .override(150, 150);
                Glide.with(getContext()).load(bitmap).apply(options).into(imageView);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed decode leaves bitmap unchanged, so update would still save the previous
                // photo.
                ToastUtil.showErrorToast(getContext(), "Couldn't load the image");
            }
        } else if(requestCode == CAMERA_REQ && resultCode == Activity.RESULT_OK) {
            // ACTION_IMAGE_CAPTURE without an output Uri returns a small thumbnail Bitmap in the
            // "data" extra. That thumbnail becomes the photo to save and is displayed the same way
            // as a gallery pick.
            bitmap = (Bitmap) data.getExtras().get("data");
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            RequestOptions options = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.default_profile_picture)
                    .override(150, 150);
            Glide.with(getContext()).load(bitmap).apply(options).into(imageView);
        }
    }
}
