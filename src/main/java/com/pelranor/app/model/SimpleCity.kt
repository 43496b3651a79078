/*
 * Pairs a city name with its initials so it can be used as a CityModel.
 */
package com.pelranor.app.model

data class SimpleCity(override val initials:String,override val cityName:String):CityModel
