/*
 * Empty subclass that captures StopPicture as a Gson TypeToken, so a Gson call can be given its
 * type.
 */
package com.fenrevo.fenrevo.fragments

import com.google.gson.reflect.TypeToken
import com.fenrevo.fenrevo.objects.StopPicture

class StopPictureTypeToken : TypeToken<StopPicture>()
