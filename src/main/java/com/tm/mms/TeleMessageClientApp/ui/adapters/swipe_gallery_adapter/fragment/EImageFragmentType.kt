/*
 * Maps an image MIME type string to GIF, BMP or OTHER by exact, case-sensitive comparison with
 * each constant's contentType; any other string yields OTHER.
 */
package com.tm.mms.TeleMessageClientApp.ui.adapters.swipe_gallery_adapter.fragment

enum class EImageFragmentType(var contentType: String) {
    GIF("image/gif"),
    BMP("image/bmp"),
    OTHER("");

    companion object {
        fun getEImageFragmentTypeByValue(contentType: String): EImageFragmentType {
            if (contentType ==GIF.contentType){
                return GIF
            }else if (contentType==BMP.contentType){
                return BMP
            }else{
                return OTHER
            }
        }
    }
}
