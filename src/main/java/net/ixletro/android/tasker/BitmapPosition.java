/*
 * Nine icon placements; adding one anywhere but the end shifts the positions MyButton relies on.
 */
package net.ixletro.android.tasker;

// where MyButton draws its icon; MyButton.positionCodes follows this declaration order
public enum BitmapPosition
{
	Centre, Top, Bottom, Left, Right, TopLeft, TopRight, BottomLeft, BottomRight
}
