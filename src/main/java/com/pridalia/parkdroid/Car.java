package com.pridalia.parkdroid;

/**
 * One row of the car type list: name, category, thumbnail and whether it is the chosen one.
 */
public class Car {

    public String car_name;
    public String car_category;
    public int res_car_thumbnail;
    private boolean selected;

    public Car(String name, String category, int thumbnail) {
        this.car_name = name;
        this.car_category = category;
        this.res_car_thumbnail = thumbnail;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
