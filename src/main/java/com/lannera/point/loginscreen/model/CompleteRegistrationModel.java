/*
 * An immutable value built through Builder: each builder setter stores one value and returns the
 * builder for chaining, and build copies the builder's current values into a new model.
 */
package com.lannera.point.loginscreen.model;

import androidx.annotation.Nullable;

/**
 * What the second registration step sends: names, gender and the optional birthday.
 */
public class CompleteRegistrationModel {

    private final String firstName;
    private final String lastName;
    @Nullable
    private final BirthdayModel birthdayModel;
    private final String gender;

    private CompleteRegistrationModel(Builder builder) {
        firstName = builder.firstName;
        lastName = builder.lastName;
        birthdayModel = builder.birthdayModel;
        gender = builder.gender;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Null when no birthday was picked.
     */
    @Nullable
    public BirthdayModel getBirthdayModel() {
        return birthdayModel;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Setters left uncalled keep their fields null and build checks nothing, so a model may carry
     * null names or gender as well as a null birthday.
     */
    public static class Builder {
        private String firstName;
        private String lastName;
        @Nullable
        private BirthdayModel birthdayModel;
        private String gender;

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder birthdayModel(@Nullable BirthdayModel birthdayModel) {
            this.birthdayModel = birthdayModel;
            return this;
        }

        public Builder gender(String gender) {
            this.gender = gender;
            return this;
        }

        public CompleteRegistrationModel build() {
            // Later calls on the same builder change neither this model nor earlier ones, since
            // the values were copied into final fields.
            return new CompleteRegistrationModel(this);
        }
    }
}
