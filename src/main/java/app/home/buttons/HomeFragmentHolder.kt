package app.home.buttons

import com.talrerel.quadenix.core.model.objects.server.PhotoPointOfInformation

/** The home screen and the point of interest whose furniture it loads. */
class HomeFragmentHolder(val fragment: HomeFragment, val poi: PhotoPointOfInformation)
