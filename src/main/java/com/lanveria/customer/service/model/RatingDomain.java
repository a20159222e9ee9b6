/*
 * Immutable holder of three ratings, set once in the constructor and read back by the getters.
 */
package com.lanveria.customer.service.model;

/**
 * The user's rating of a chat session (1 to 5 each).
 */
public class RatingDomain {
    private final int respondRating;
    private final int attitudeRating;
    private final int experienceRating;

    /**
     * Stores the values as given; nothing here checks the 1 to 5 range, so callers must keep to
     * it.
     */
    public RatingDomain(int respondRating, int attitudeRating, int experienceRating) {
        this.respondRating = respondRating;
        this.attitudeRating = attitudeRating;
        this.experienceRating = experienceRating;
    }

    public int getRespondRating() {
        return respondRating;
    }

    public int getAttitudeRating() {
        return attitudeRating;
    }

    public int getExperienceRating() {
        return experienceRating;
    }
}
