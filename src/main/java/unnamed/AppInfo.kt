/*
 * Holds one launcher app's details, built from separate values or from an AppEntity row. All
 * setters are private, so values change only inside the class. The secondary constructor passes
 * the entity's fields by position: id fills userId, iconColor fills iconResId, usage fills
 * usageCount and lastUpdatedDate fills lastUsed.
 */
package unnamed

import dralalio.launcher.savesystem.sql.app.AppEntity

class AppInfo(
    userId: Int,
    packageName: String,
    className: String,
    installTime: Long,
    versionCode: Int,
    icon: ByteArray,
    iconResId: Int,
    label: String,
    normalizedLabel: String,
    usageCount: Int,
    rank: Int,
    lastUsed: Long
) {
    var userId: Int = userId
        private set
    var packageName: String = packageName
        private set
    var className: String = className
        private set
    var installTime: Long = installTime
        private set
    var versionCode: Int = versionCode
        private set

    private val iconData: ByteArray = icon
    var iconResId: Int = iconResId
        private set

    var label: String = label
        private set
    var normalizedLabel: String = normalizedLabel
        private set

    var usageCount: Int = usageCount
        private set
    var rank: Int = rank
        private set
    var lastUsed: Long = lastUsed
        private set

    /**
     * Decoded once, during construction, from the icon bytes; iconData is read nowhere else.
     */
    val icon: AppIcon = AppIconFactory.fromBytes(iconData)

    /**
     * versionCode is converted with toInt() before being passed on.
     */
    constructor(appEntity: AppEntity) : this(
        appEntity.id,
        appEntity.packageName,
        appEntity.className,
        appEntity.installTime,
        appEntity.versionCode.toInt(),
        appEntity.icon,
        appEntity.iconColor,
        appEntity.label,
        appEntity.normalizedLabel,
        appEntity.usage,
        appEntity.rank,
        appEntity.lastUpdatedDate
    )
}
