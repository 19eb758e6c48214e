package com.ixtetec.Fragments.ReDesign.CategoryExplorer

import com.caldatra.Network.ImageConfig
import com.google.gson.reflect.TypeToken

// Carries ImageConfig's type for Gson deserialization.
class YourDataImageType : TypeToken<ImageConfig>()
