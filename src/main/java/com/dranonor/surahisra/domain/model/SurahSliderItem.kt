/*
 * Model holding one page number for a surah slider item.
 */
package com.dranonor.surahisra.domain.model

data class SurahSliderItem(
    val pageNo:Int
)
