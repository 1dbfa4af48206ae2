/*
 * Wraps a compiled RenderScript kernel, loaded from a raw resource, so Java code can set its
 * globals and launch it. Each setter writes one global by its slot index, 0 to 4, and keeps the
 * value in a matching field. convertWithOptions then runs kernel 1 over an output allocation of
 * four unsigned bytes per cell. The launch passes no input allocation, so the source data, stride,
 * offset and lookup reach the kernel only through the setters, called before converting.
 */
package com.ixrovik.presencepro;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/** Renderscript Yuv to RGB converter */
public class YuvToRgbScript extends ScriptC {

  private FieldPacker m_packer;
  private long mExportVar_stride;
  private long mExportVar_offset;
  private Allocation mExportVar_ain;
  private Allocation mExportVar_alookup;
  private Allocation mExportVar_aout;
  private Element __U32;
  private Element __ALLOCATION;
  private Element __U8_4;

  public YuvToRgbScript(RenderScript rs) {
    this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("yuv2rgb", "raw", rs.getApplicationContext().getPackageName()));
  }

  public YuvToRgbScript(RenderScript rs, Resources resources, int resourceID) {
    super(rs, resources, resourceID);
    __U32 = Element.U32(rs);
    __ALLOCATION = Element.ALLOCATION(rs);
    __U8_4 = Element.U8_4(rs);
  }

  public synchronized void setStride(long v) {
    // One four-byte packer is reset and reused by both scalar setters; synchronized keeps a stride
    // call and an offset call from packing into it at the same time.
    if (m_packer != null) 
        m_packer.reset();
    else
        m_packer = new FieldPacker(4);
    m_packer.addU32(v);
    setVar(0, m_packer);
    mExportVar_stride = v;
  }

  public synchronized void setOffset(long v) {
    if (m_packer != null) 
        m_packer.reset();
    else
        m_packer = new FieldPacker(4);
    m_packer.addU32(v);
    setVar(1, m_packer);
    mExportVar_offset = v;
  }

  public synchronized void setInput(Allocation v) {
    setVar(2, v);
    mExportVar_ain = v;
  }

  public synchronized void setLookup(Allocation v) {
    setVar(3, v);
    mExportVar_alookup = v;
  }

  public synchronized void setOutput(Allocation v) {
    setVar(4, v);
    mExportVar_aout = v;
  }

  public void convert(Allocation aout) {
    convertWithOptions(aout, null);
  }

  public void convertWithOptions(Allocation aout, Script.LaunchOptions sc) {
    // check aout
    if (!aout.getType().getElement().isCompatible(__U8_4)) {
        throw new RSRuntimeException("Type mismatch with U8_4!");
    }
    // Kernel slot 1 runs over every cell of aout, or only over the range in sc when one is given.
    forEach(1, (Allocation) null, aout, null, sc);
  }

}
