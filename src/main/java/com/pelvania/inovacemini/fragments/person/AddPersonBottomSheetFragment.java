/*
 * Builds the add form and checks it when the button is pressed. Fields are checked in the order
 * name, employee ID, designation, and only the first failing one shakes. A valid form becomes a
 * Person that PersonDBHelper inserts with the current photo bitmap. The sheet closes at once
 * without waiting for the insert, and the result goes to the parent's personListener.
 */
package com.pelvania.inovacemini.fragments.person;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.pelvania.inovacemini.R;
import com.pelvania.inovacemini.common.utils.ImageUtils;
import com.pelvania.inovacemini.database.PersonDBHelper;
import com.pelvania.inovacemini.model.Person;

/**
 * The edit sheet's photo handling with empty fields; the employee ID, a whole number, is also the
 * new person's id.
 */
public class AddPersonBottomSheetFragment extends EditPersonBottomSheetFragment {

    public static AddPersonBottomSheetFragment getInstance() {
        return new AddPersonBottomSheetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_person_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, final Bundle savedInstanceState) {
        final EditText nameEditText = view.findViewById(R.id.name_add_person_edt_txt);
        final EditText employeeIdEditText = view.findViewById(R.id.employee_id_add_person_edt_txt);
        final EditText designationEditText = view.findViewById(R.id.employee_designation_add_person_edt_txt);
        // setPhotoPicker is given no view and works on this inherited field, so the field is
        // assigned before it is called.
        imageView = view.findViewById(R.id.image_add_person_imageview);
        setPhotoPicker();

        view.findViewById(R.id.add_person_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                String employeeId = employeeIdEditText.getText().toString();
                if (nameEditText.getText().toString().isEmpty()) {
                    nameEditText.startAnimation(shake);
                } else if (!employeeId.matches("[0-9]{1,18}")) {
                    employeeIdEditText.startAnimation(shake);
                } else if (designationEditText.getText().toString().isEmpty()) {
                    designationEditText.startAnimation(shake);
                } else {
                    // The ID is used twice, parsed as the person's numeric id and kept as text.
                    // With no photo picked, the bitmap is null and getByteArrayFromBitmap gives
                    // null image bytes.
                    Person person = new Person(Long.parseLong(employeeId), nameEditText.getText().toString(),
                            employeeId, designationEditText.getText().toString(), ImageUtils.getByteArrayFromBitmap(bitmap));
                    new PersonDBHelper(getContext(), personListener).execute("insert", person);
                    // Dismissing right after execute does not cancel the running insert.
                    dismiss();
                }
            }
        });
    }
}
