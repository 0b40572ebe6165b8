package pl.sellero.sfa.common.data

/*
    data model for storing information about logo
 */
data class LogoModel(val logoId: Int,
                     val logoFileName: String?,
                     val fileCrc: String?,
                     val nameWithExtension: String?,
                     val isFileFound: Boolean)
