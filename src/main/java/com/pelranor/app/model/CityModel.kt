/*
 * Minimal city contract: an initial letter and a display name.
 */
package com.pelranor.app.model

interface CityModel {
    val initials: String
    val cityName: String
}
