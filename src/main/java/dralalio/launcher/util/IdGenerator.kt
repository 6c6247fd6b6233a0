package dralalio.launcher.util

import dralalio.launcher.scrollbar.ScrollbarSection
import java.util.concurrent.atomic.AtomicLong
import unnamed.ItemInfo

object IdGenerator {

    /**
     * Fixed ranges are 128 apart: hotseat from 262144, workspace from 262272, other sections from
     * 262400, screen sections 262528–262655, layouts from 262656. The counter starts at 262790.
     */
    private val sectionIdCounter = AtomicLong(262790L)

    /**
     * Item ids start at 0 and are independent of the section counter.
     */
    private val itemIdCounter = AtomicLong()

    fun getSectionId(section: ScrollbarSection): Long {
        val sectionId: Int
        val offset: Long
        // Type 3 maps screen ids 0–127 onto 262528–262655. Any other screen id gets a fresh
        // counter id instead.
        if (section.sectionType == ScrollbarSection.TYPE_SCREEN) {
            sectionId = section.positionOrScreenId
            if (sectionId !in 0 until 128) {
                return nextSectionId()
            }
            offset = 262528L
        } else {
            offset = 262400L
            // Other sections use their type number, so type 1 gives 262401.
            sectionId = section.sectionType
        }
        return sectionId + offset
    }

    fun nextSectionId() = sectionIdCounter.getAndIncrement()

    fun generateIds(numIds: Int): ArrayList<Long> {
        return ArrayList<Long>(numIds).apply {
            repeat(numIds) { add(nextSectionId()) }
        }
    }

    /**
     * The item id in the lower 12 bits of the key, the item type above them.
     */
    fun encodeInfoId(itemInfo: ItemInfo): Long {
        val infoId = itemInfo.infoID
        // The id must stay below 4096 to remain in its 12 bits. For id=5, type=2 the result is
        // 5 + 8192 = 8197.
        return (infoId.id + (infoId.type shl 12)).toLong()
    }

    fun encodeItemKey(itemInfo: ItemInfo): Long {
        // Sets bit 16, so id=5, type=2 gives 73733. The type occupies bits 12 and up, so the
        // marker stays distinct only while type < 16.
        return encodeInfoId(itemInfo) or 0x10000L
    }

    fun nextItemId() = itemIdCounter.getAndIncrement()

    fun getWorkspaceId(screenId: Int): Long {
        return screenId + 262272L
    }

    fun getHotseatId(index: Int): Long {
        return index + 262144L
    }

    fun getLayoutId(index: Int): Long {
        return index + 262656L
    }
}
