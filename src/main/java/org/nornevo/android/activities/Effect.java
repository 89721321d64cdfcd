package org.nornevo.android.activities;

/**
 * One effect of the profile or room shop: its id (also the name shown), price in points and type
 * ("text", "image", or "nick" in the room shop).
 */
public class Effect {

    public String id;
    public String name;
    public int price;
    public String type;

    /**
     * Values are stored as given; nothing here checks the price or the type.
     */
    public Effect(String id, String name, int price, String type) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.type = type;
    }
}
