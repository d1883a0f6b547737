/*
 * Binds each slider item to a page image looked up by the name "pg" plus its page number, turns
 * zoom on or off from the constructor flag, and labels the page as number over total. Holder
 * creation and binding are supplied through the two BaseAdapter overrides.
 */
package com.dranonor.surahisra.ui.view_surah

import android.view.LayoutInflater
import android.view.ViewGroup

import com.dranonor.surahisra.databinding.ItemSurahSliderBinding
import com.dranonor.surahisra.domain.model.SurahSliderItem
import com.dranonor.surahisra.utils.getDrawableByName
import com.dranonor.surahisra.utils.base.BaseAdapter
import com.dranonor.surahisra.utils.base.BaseViewHolder

class SurahSliderAdapter(private val isZoomAllowed: Boolean) :
    BaseAdapter<ItemSurahSliderBinding, SurahSliderItem, BaseViewHolder<ItemSurahSliderBinding>>() {

    override fun getViewHolder(
        inflater: LayoutInflater, container: ViewGroup?
    ): BaseViewHolder<ItemSurahSliderBinding> {
        return BaseViewHolder(
            ItemSurahSliderBinding.inflate(inflater, container, false)
        )
    }

    override fun bindView(holder: BaseViewHolder<ItemSurahSliderBinding>, pos: Int, item: SurahSliderItem) {
        holder.viewBinding.run {
            // If no drawable matches the name, the image view keeps whatever drawable it already
            // had.
            getDrawableByName(root.context, "pg" + item.pageNo)?.let {
                iv.setImageDrawable(it)
            }

            iv.setZoomable(isZoomAllowed)

            // The total is the adapter's item count, so item 5 in a list of 20 shows "5/20".
            tv.text = "${item.pageNo}/${itemCount}"
        }
    }
}
