/*
 * Package-private contract for MinMax records per Context: save, fetch by key, delete all, and
 * convert to JSON.
 */
package com.peldavia.pelletburner.controllers;

import android.content.Context;

import com.peldavia.model.entities.MinMax;

interface IMinMaxController {
    String toJson(MinMax minMax);

    void save(Context context, MinMax minMax);

    MinMax fetch(Context context, String key);

    void deleteAll(Context context);
}
